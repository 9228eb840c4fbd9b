package com.valraren.gamesdk

import android.app.Application
import androidx.fragment.app.FragmentManager

/**
 * Base application of a game that uses the SDK. The SDK's trackers, AdBrix included, are started
 * by SplayGameSDK.init.
 */
open class SplayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The Login and Sign-up tabs look up the close button on the activity as their views are
        // made. Fragment 1.3's state manager makes them while a page popped off AuthenActivity's
        // container (the terms, say) still holds its own close button there; the classic one,
        // which the SDK's screens are written for, takes that page away first.
        FragmentManager.enableNewStateManager(false)
    }
}
