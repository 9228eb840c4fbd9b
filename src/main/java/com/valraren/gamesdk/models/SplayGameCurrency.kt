package com.valraren.gamesdk.models

/**
 * The game's currency from the config's gameCurrency{data, type}.
 */
class SplayGameCurrency {
    var data: String? = null
    var type: String? = null
}
