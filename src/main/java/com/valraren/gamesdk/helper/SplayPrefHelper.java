/*
 * One instance per process, built on the application context, reads and writes a single private
 * preferences file. Each setter writes one key through apply(), so the value can be read at once
 * and reaches disk later. The session is spread over five keys: setSession writes them in one
 * edit, getSession rebuilds a SplaySession from them only while userId is not "", and clear()
 * removes them together with the account's mobile and email.
 */
package com.valraren.gamesdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraren.gamesdk.models.SplaySession;

/**
 * The SDK's stored settings and the logged-in session, kept in their own preferences file.
 * Strings read as "" until set, so they can always be sent in a request. clear() drops the
 * session and the account details but keeps the keys and the config values.
 */
public class SplayPrefHelper {
    /**
     * Renaming the file starts from an empty one, so every stored value and the session would read
     * as unset.
     */
    private static final String PREF_NAME = "SPLAY_SDK_PREFERENCES";

    /**
     * Each constant is the stored key name; changing one makes the old value unreachable.
     */
    private static final String API_KEY = "apiKey";
    private static final String SANDBOX_API_KEY = "sandboxApiKey";
    private static final String PACKAGE_NAME = "packageName";
    private static final String APPS_FLYER_ID = "appsFlyerId";
    private static final String APP_FLYER_KEY = "appFlyerKey";
    private static final String FIRST_OPEN = "firstOpen";
    private static final String FACEBOOK_APPLICATION_ID = "facebookApplicationId";
    private static final String INGAME_BUTTON = "ingameButton";
    private static final String USE_GTM = "useGTM";
    private static final String SERVICE_ID = "serviceId";
    private static final String CLIENT_IP = "clientIp";
    private static final String AGENCY_ID = "agencyId";
    private static final String REFERRER = "referrer";
    private static final String GOOGLE_ADS = "googleAds";
    private static final String GOOGLE_ADVERTISING = "googleAdvertising";
    private static final String INSTANCE_ID = "instanceId";
    private static final String ENABLE_LOGGING = "enableLogging";
    private static final String PRIVACY_URL_VI = "privacy_url_vi";
    private static final String PRIVACY_URL_EN = "privacy_url_en";
    private static final String TOS_URL_VI = "tos_url_vi";
    private static final String TOS_URL_EN = "tos_url_en";

    /**
     * Account details, removed by clear() along with the session keys.
     */
    private static final String MOBILE = "mobile";
    private static final String EMAIL = "email";
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String ACCOUNT_TYPE = "accountType";
    /**
     * The session's email has its own key, so setEmail and setSession do not overwrite each other.
     */
    private static final String SESSION_EMAIL = "sessionEmail";

    /**
     * Created once, under the class lock, in getInstance.
     */
    private static SplayPrefHelper instance;

    private final SharedPreferences preferences;

    private SplayPrefHelper(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call needs a context; later calls may pass null.
     */
    public static synchronized SplayPrefHelper getInstance(Context context) {
        // Checked under the class lock, so two first calls on different threads still make one
        // instance.
        if (instance == null) {
            // The application context keeps the singleton from holding an activity; a null context
            // on the first call throws here.
            instance = new SplayPrefHelper(context.getApplicationContext());
        }
        return instance;
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    private void putString(String key, String value) {
        // A null value removes the key, so it reads as "" again; apply() reports no failure.
        preferences.edit().putString(key, value).apply();
    }

    public String getApiKey() {
        return getString(API_KEY);
    }

    public void setApiKey(String apiKey) {
        putString(API_KEY, apiKey);
    }

    public String getSandboxApiKey() {
        return getString(SANDBOX_API_KEY);
    }

    public void setSandboxApiKey(String sandboxApiKey) {
        putString(SANDBOX_API_KEY, sandboxApiKey);
    }

    public String getPackageName() {
        return getString(PACKAGE_NAME);
    }

    public void setPackageName(String packageName) {
        putString(PACKAGE_NAME, packageName);
    }

    public String getAppsFlyerId() {
        return getString(APPS_FLYER_ID);
    }

    public void setAppsFlyerId(String appsFlyerId) {
        putString(APPS_FLYER_ID, appsFlyerId);
    }

    public String getAppsFlyerKey() {
        return getString(APP_FLYER_KEY);
    }

    public void setAppsFlyerKey(String appsFlyerKey) {
        putString(APP_FLYER_KEY, appsFlyerKey);
    }

    /** "" until the first-open event has been sent. */
    public String getFirstOpen() {
        return getString(FIRST_OPEN);
    }

    public void setFirstOpen(String firstOpen) {
        putString(FIRST_OPEN, firstOpen);
    }

    public String getFacebookApplicationId() {
        return getString(FACEBOOK_APPLICATION_ID);
    }

    public void setFacebookApplicationId(String facebookApplicationId) {
        putString(FACEBOOK_APPLICATION_ID, facebookApplicationId);
    }

    public boolean getIngameButton() {
        // An unset flag reads false.
        return preferences.getBoolean(INGAME_BUTTON, false);
    }

    public void setIngameButton(boolean ingameButton) {
        preferences.edit().putBoolean(INGAME_BUTTON, ingameButton).apply();
    }

    public boolean getUseGTM() {
        return preferences.getBoolean(USE_GTM, false);
    }

    public void setUseGTM(boolean useGTM) {
        preferences.edit().putBoolean(USE_GTM, useGTM).apply();
    }

    public long getServiceId() {
        // 0 until set; the ranking requests in FragmentBXH send whatever is stored here.
        return preferences.getLong(SERVICE_ID, 0);
    }

    public void setServiceId(long serviceId) {
        // Stored as a long; reading this key with another type would throw ClassCastException.
        preferences.edit().putLong(SERVICE_ID, serviceId).apply();
    }

    public String getClientIp() {
        return getString(CLIENT_IP);
    }

    public void setClientIp(String clientIp) {
        putString(CLIENT_IP, clientIp);
    }

    public String getAgencyId() {
        return getString(AGENCY_ID);
    }

    public void setAgencyId(String agencyId) {
        putString(AGENCY_ID, agencyId);
    }

    public void setReferrer(String referrer) {
        putString(REFERRER, referrer);
    }

    public void setGoogleAds(String googleAds) {
        putString(GOOGLE_ADS, googleAds);
    }

    /** The advertising id sent as tracking_id; "" until it is known. */
    public String getGoogleAdvertising() {
        return getString(GOOGLE_ADVERTISING);
    }

    public void setGoogleAdvertising(String googleAdvertising) {
        putString(GOOGLE_ADVERTISING, googleAdvertising);
    }

    public void setInstanceId(String instanceId) {
        putString(INSTANCE_ID, instanceId);
    }

    public boolean getEnableLogging() {
        // False until set, so the SDK logger writes only errors by default.
        return preferences.getBoolean(ENABLE_LOGGING, false);
    }

    public void setEnableLogging(boolean enableLogging) {
        preferences.edit().putBoolean(ENABLE_LOGGING, enableLogging).apply();
    }

    public String getPrivacy_url_vi() {
        return getString(PRIVACY_URL_VI);
    }

    public void setPrivacy_url_vi(String privacyUrlVi) {
        putString(PRIVACY_URL_VI, privacyUrlVi);
    }

    public String getPrivacy_url_en() {
        return getString(PRIVACY_URL_EN);
    }

    public void setPrivacy_url_en(String privacyUrlEn) {
        putString(PRIVACY_URL_EN, privacyUrlEn);
    }

    public String getTos_url_vi() {
        return getString(TOS_URL_VI);
    }

    public void setTos_url_vi(String tosUrlVi) {
        putString(TOS_URL_VI, tosUrlVi);
    }

    public String getTos_url_en() {
        return getString(TOS_URL_EN);
    }

    public void setTos_url_en(String tosUrlEn) {
        putString(TOS_URL_EN, tosUrlEn);
    }

    public String getMobile() {
        return getString(MOBILE);
    }

    public void setMobile(String mobile) {
        putString(MOBILE, mobile);
    }

    public String getEmail() {
        return getString(EMAIL);
    }

    public void setEmail(String email) {
        putString(EMAIL, email);
    }

    /**
     * The stored session, or null when nobody is logged in.
     */
    public SplaySession getSession() {
        // An unset userId, or one set to null through setSession, reads "" and gives null.
        if (getUserId().isEmpty()) {
            return null;
        }
        SplaySession session = new SplaySession();
        // Each field is read on its own, so a session written by setSession comes back whole,
        // while missing keys come back as "" or 0.
        session.userId = getUserId();
        session.userName = getUserName();
        session.accessToken = getAccessToken();
        // The session email, not the account email that getEmail returns.
        session.email = getString(SESSION_EMAIL);
        session.accountType = getAccountType();
        // Each call builds a new object; changing it leaves the stored values as they are until
        // setSession runs.
        return session;
    }

    public void setSession(SplaySession session) {
        // One editor applies all five keys together; a null field removes its key, so a null
        // accessToken, for example, reads back as "".
        preferences.edit()
                .putString(USER_ID, session.userId)
                .putString(USER_NAME, session.userName)
                .putString(ACCESS_TOKEN, session.accessToken)
                .putString(SESSION_EMAIL, session.email)
                .putInt(ACCOUNT_TYPE, session.accountType)
                .apply();
    }

    /** "" when nobody is logged in. */
    public String getUserId() {
        return getString(USER_ID);
    }

    public String getUserName() {
        return getString(USER_NAME);
    }

    public String getAccessToken() {
        return getString(ACCESS_TOKEN);
    }

    /** 0 for a normal account, 1 for a guest account. */
    public int getAccountType() {
        // A missing key reads 0, the same as a normal account.
        return preferences.getInt(ACCOUNT_TYPE, 0);
    }

    public void clear() {
        // One editor removes seven keys; afterwards getUserId is "" and getSession returns null
        // until setSession runs again.
        preferences.edit()
                .remove(USER_ID)
                .remove(USER_NAME)
                .remove(ACCESS_TOKEN)
                .remove(SESSION_EMAIL)
                .remove(ACCOUNT_TYPE)
                .remove(MOBILE)
                .remove(EMAIL)
                .apply();
    }
}
