package com.valraren.gamesdk.models

/**
 * One row of the guild ranking (spa/ranking/group); ceo is the guild leader.
 */
class BXHBangHoi(
    val position: Int,
    val serverName: String,
    val name: String,
    val power: Long,
    val level: Int,
    val ceo: String
)
