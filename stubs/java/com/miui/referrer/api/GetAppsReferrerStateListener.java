// Stand-in for Xiaomi's GetApps referrer SDK (not served by Maven Central): the one interface that
// AppsFlyer's bytecode names, so that its classes load. Nothing implements it here.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
