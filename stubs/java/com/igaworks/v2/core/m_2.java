// Stand-in for the AdBrix SDK's URL constants (not served by Maven Central), pointing at the
// stand-in server.
package com.igaworks.v2.core;

public class m_2 {

    /** GDPR erasure request. */
    public static final String m = "https://gateway.example/adbrix/gdpr";
    /** Deferred deeplink; the app key is appended after a slash. */
    public static final String n = "https://gateway.example/adbrix/deeplink";
    /** App config; %s is the app key. */
    public static final String s = "https://gateway.example/adbrix/config/%s";
}
