package com.valraren.gamesdk.models

/**
 * A game server offered as a ranking filter (spa/ranking/servers).
 */
class Server(val serverId: Int, val serverName: String)
