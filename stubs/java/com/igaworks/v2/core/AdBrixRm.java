// Stand-in for the AdBrix SDK's public entry point (not served by Maven Central):
// the members the SDK's Kotlin code calls. It sends nothing: events, logins and push tokens are
// logged, one line each with tag AdBrix (e.g. "event vtc_complete_create_role"); the rest are no-ops.
package com.igaworks.v2.core;

import android.content.Context;
import android.util.Log;

public class AdBrixRm {

    public static void event(String eventName) {
        Log.i("AdBrix", "event " + eventName);
    }

    public static void event(String eventName, AttrModel attrModel) {
        Log.i("AdBrix", "event " + eventName);
    }

    public static void login(String userId) {
        Log.i("AdBrix", "login " + userId);
    }

    public static void setEventUploadCountInterval(AdBrixEventUploadCountInterval interval) {
    }

    public static void setEventUploadTimeInterval(AdBrixEventUploadTimeInterval interval) {
    }

    public static void setPushEnable(boolean enable) {
    }

    public static void setRegistrationId(String token) {
        Log.i("AdBrix", "registrationId " + token);
    }

    public static void setPushIconStyle(Context context, String smallIcon, String largeIcon, PushColor color) {
    }

    public static void setNotificationOption(Context context, int priority, int visibility) {
    }

    public static class AttrModel {
        public AttrModel setAttrs(String key, Object value) {
            return this;
        }
    }

    public static class CommonProperties {
        public static class SignUp {
            public SignUp setAttrModel(AttrModel attrModel) {
                return this;
            }
        }
    }

    public static class GameProperties {
        public static class TutorialComplete {
            public TutorialComplete setIsSkip(boolean isSkip) {
                return this;
            }

            public TutorialComplete setAttrModel(AttrModel attrModel) {
                return this;
            }
        }
    }

    public enum CommonSignUpChannel { Google }

    public enum AdBrixEventUploadCountInterval { MIN }

    public enum AdBrixEventUploadTimeInterval { MIN }

    public enum PushColor { YELLOW }
}
