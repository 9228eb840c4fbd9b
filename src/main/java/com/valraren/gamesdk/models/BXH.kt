package com.valraren.gamesdk.models

/**
 * One row of the character ranking (spa/ranking/role).
 */
class BXH(
    val position: Int,
    val serverName: String,
    val roleName: String,
    val power: Long,
    val level: Int,
    val vip: Int
)
