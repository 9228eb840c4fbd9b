package com.valraren.gamesdk

import android.app.Application

/**
 * Base application of a game that uses the SDK. The SDK's trackers, AdBrix included, are started
 * by SplayGameSDK.init.
 */
open class SplayApplication : Application()
