/*
 * Builds three JSON requests and hands each to a c client inside a Runnable given to b.p().a: an
 * erasure request for a device identity, a deferred-deeplink request and a config request; a
 * fourth override only logs. Each request supplies a c.a with a one-argument handler and a
 * no-argument handler. These handlers write preference values, update b.p() state, or forward text
 * to a caller's d callback. The erasure and deeplink requests go ahead only when s.a.b.a(context)
 * is true, and the deeplink request also needs b.e0 set.
 */
package com.igaworks.v2.core.p.b;

import android.content.Context;
import android.util.Log;

import com.igaworks.v2.core.m_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adbrix remote requests: GDPR erasure, deferred deeplink and app config.
 */
public class a extends com.igaworks.v2.core.f implements b {

    // Sample proxy settings
    public static final String y = "{\"proxy_protocol\":\"HTTP\",\"auth_protocol\":\"HTTP\",\"auth_ip\":\"127.0.0.1\",\"period\":\"180000\",\"auth_port\":\"5000\",\"region\":\"\",\"account\":\"service\",\"user_name\":\"swift\",\"password\":\"YOUR_PASSWORD\"}";
    // Sample start_session request body
    public static final String z = "{\"common\":{\"request_datetime\":\"2019-01-14T07:04:05.426Z\",\"identity\":{\"adid\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"idfv\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"ad_id_opt_out\":false,\"user_hash\":null,\"device_id\":null},\"device_info\":{\"os\":\"8.0.0\",\"model\":\"SM-G955N\",\"vendor\":\"samsung\",\"resolution\":\"1080x2094\",\"is_portrait\":true,\"platform\":\"and\",\"network\":\"mobile\",\"carrier\":\"LG U+\",\"language\":\"ko\",\"country\":\"KR\"},\"package_name\":\"com.igaworks\",\"appkey\":\"YOUR_APP_KEY\",\"api_version\":\"1\",\"sdk_version\":\"1.0.2.6\",\"installer\":\"\",\"app_version\":\"1.0\",\"build_id\":\"R16NW\",\"last_firstopen_id\":\"1547448413129:acb4819b-06cc-4e50-b7c1-aa049cd5c9f5\",\"last_deeplink_id\":null},\"evts\":[{\"prev_id\":\"1547448783372:6b2417a6-4d83-4883-9b48-4aef902d560f\",\"event_datetime\":\"2019-01-14T07:04:05.280Z\",\"group\":\"abx\",\"event_name\":\"start_session\",\"param\":null,\"session_interval\":721967,\"session_length\":0,\"log_id\":\"1547449445280:b71f0da7-3595-4b3d-97d5-3787a533d788\",\"session_id\":\"1547449445210:954c6a98-ee11-4737-90fe-b94843e07dc7\",\"session_type\":0,\"location\":null,\"user_snapshot_id\":null,\"user_properties\":{}}]}";

    /**
     * Sends a GDPR erasure request for the advertising id and records the
     * outcome in the SDK preferences.
     *
     * @param context Current application context.
     * @param sync Not used by this request.
     */
    @Override
    public void a(final Context context, final boolean sync) {
        // The whole request is skipped unless s.a.b.a(context) returns true; otherwise the work is
        // wrapped in a Runnable passed to b.p().a.
        if (com.igaworks.v2.core.s.a.b.a(context)) {
            com.igaworks.v2.core.b.p().a(new Runnable() {
                @Override
                public void run() {
                    try {

                        c client;
                        try {

                            final String GDPR_MIGRATION_CALL_TYPE = "remaster";
                            final String GDPR_DATA_ERASURE = "erasure";

                            // The one-argument handler stores 1 under GdprForgetMe and
                            // GdprForgetMeSererSync. The no-argument handler sets only
                            // GdprForgetMeSererSync to 0 and leaves GdprForgetMe as it was.
                            client = new c(new c.a() {
                                @Override
                                public void a(String result) {
                                    com.igaworks.v2.core.f prefs = com.igaworks.v2.core.f.a(context, null);
                                    Long forgotten = 1L;
                                    // GdprForgetMe is written twice, once through prefs and once
                                    // through a fresh f.a lookup; the result text itself is not
                                    // stored.
                                    prefs.a("GdprForgetMe", forgotten);
                                    com.igaworks.v2.core.f.a(context, null).a("GdprForgetMe", forgotten);
                                    com.igaworks.v2.core.f.a(context, null).a("GdprForgetMeSererSync", forgotten);
                                }

                                @Override
                                public void a() {
                                    com.igaworks.v2.core.f.a(context, null).a("GdprForgetMeSererSync", Long.valueOf(0L));
                                }
                            });

                            JSONObject reqBody = new JSONObject();
                            // The pattern ends in a literal Z, so the formatter is pinned to
                            // GMT+0; without that, the digits would be device local time while
                            // still marked Z.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                            String submitted_time = format.format(new Date());
                            // A new random UUID is made on every call, so repeated calls send
                            // distinct request ids.
                            reqBody.put("subject_request_id", UUID.randomUUID().toString());
                            reqBody.put("subject_request_type", GDPR_DATA_ERASURE);
                            reqBody.put("submitted_time", submitted_time); // ISO format

                            JSONArray subject_identities = new JSONArray();
                            JSONObject subject_identity_type = new JSONObject();
                            subject_identity_type.put("identity_type", "android_advertising_id");
                            // The identity is the b.p().h.a() value passed through s.a.b.b,
                            // whereas the deeplink request sends that same value unconverted.
                            subject_identity_type.put("identity_value", com.igaworks.v2.core.s.a.b.b((Object) com.igaworks.v2.core.b.p().h.a()));
                            subject_identity_type.put("identity_format", "raw");
                            subject_identities.put(subject_identity_type);

                            reqBody.put("api_version", "1.0");
                            reqBody.put("status_callback_urls", "");

                            JSONObject extensions = new JSONObject();
                            JSONObject gdpr_data_migration = new JSONObject();
                            // If b.e0 is null, JSONObject.put removes the appkey entry rather than
                            // storing a null.
                            gdpr_data_migration.put("appkey", com.igaworks.v2.core.b.e0);
                            gdpr_data_migration.put("type", GDPR_MIGRATION_CALL_TYPE);

                            extensions.put("gdpr.adbrix.io", gdpr_data_migration);
                            reqBody.put("extensions", extensions);
                            reqBody.put("subject_identities", subject_identities);

                            // The top-level p.b.d gets 1 as its second argument here and in the
                            // deeplink request, but 0 in the config request.
                            client.d(15000).c(3)
                                    .a(new com.igaworks.v2.core.p.b.d(com.igaworks.v2.core.b.p().k(), 1, m_2.m, reqBody, 60000, false));

                        } catch (Exception e) {
                            // If logging itself throws, the message is reported through s.a.e.a
                            // instead.
                            try {
                                Log.e("Adbrix_QA", "API Error: " + e.getMessage());
                            } catch (Exception ne) {
                                com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "GDPR Request Error: " + ne.getMessage(), 5, true);
                            }
                        }

                    } catch (Throwable th) {
                        // Caught throwables are rethrown unchanged, so this outer try only passes
                        // them on.
                        throw th;
                    }
                }
            });
        }
    }

    /**
     * Requests the deferred deeplink for this device and hands the response
     * (or "null" on failure) to the SDK core.
     *
     * @param context Current application context.
     */
    @Override
    public void a(final Context context) {
        // Needs both the s.a.b.a(context) check and a non-null b.e0, which becomes the last path
        // segment of the request URL.
        if (com.igaworks.v2.core.s.a.b.a(context) && com.igaworks.v2.core.b.e0 != null) {
            com.igaworks.v2.core.b.p().a(new Runnable() {
                @Override
                public void run() {
                    try {

                        c client;
                        try {

                            client = new c(new c.a() {
                                @Override
                                public void a(String result) {
                                    Log.i("Adbrix_QA", "API getDeferredDeeplink connectSuccess !! " + result);
                                    // The response is kept in b.p().r before it is handed to
                                    // b.p().c, so that field holds the latest deeplink response.
                                    com.igaworks.v2.core.b.p().r = result;
                                    com.igaworks.v2.core.b.p().c(result);
                                }

                                @Override
                                public void a() {
                                    Log.w("Adbrix_QA", "API getDeferredDeeplink connectFail !! ");
                                    // On this path b.p().c receives the four-character text null,
                                    // not a Java null, and r is left unchanged.
                                    com.igaworks.v2.core.b.p().c("null");
                                }
                            });

                            JSONObject postData = new JSONObject();
                            postData.put("platform", "and");
                            postData.put("device_id", com.igaworks.v2.core.b.p().h.a());

                            // The URL is m_2.n and b.e0 joined by a slash, so with m_2.n as X and
                            // b.e0 as K it becomes X/K.
                            String requestUrl = String.format("%s/%s", m_2.n, com.igaworks.v2.core.b.e0);
                            client.d(15000).c(3)
                                    .a(new com.igaworks.v2.core.p.b.d(com.igaworks.v2.core.b.p().k(), 1, requestUrl, postData, 60000, false));

                        } catch (Exception e) {
                            try {
                                Log.e("Adbrix_QA", "API Error: " + e.getMessage());
                            } catch (Exception ne) {
                                com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "Deferred Deeplink Request Error: " + ne.getMessage(), 5, true);
                            }
                        }

                    } catch (Throwable th) {
                        throw th;
                    }
                }
            });
        }
    }

    /**
     * Deprecated application scan; only logs a notice.
     *
     * @param context Current application context.
     * @param appInfo Not used.
     * @param scanCallback Not used.
     */
    @Override
    public void a(Context context, JSONArray appInfo, e scanCallback) {
        com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "AbxApplicationScan: Deprecated!!! ", 4, true);
    }

    /**
     * Fetches the app config and passes the response to the callback.
     *
     * @param config Receives the config response.
     */
    @Override
    public void a(final d config) {
        // Unlike the other two requests, this one runs with no s.a.b.a check and no b.e0 check; a
        // null b.e0 is formatted into m_2.s as the text null.
        com.igaworks.v2.core.b.p().a(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("Adbrix_QA", "Trying to get application settings..");
                    com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "requestAppConfig API called!", 2, true);

                    try {

                        c client = new c(new c.a() {
                            @Override
                            public void a(String result) {
                                com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "App-Config : connectSuccess ! : " + result, 2, true);
                                // The response text goes to the caller's d unchanged.
                                config.a(result);
                            }

                            @Override
                            public void a() {
                                // The no-argument handler only logs, so config.a is not called on
                                // this path and callers cannot count on being called back.
                                com.igaworks.v2.core.s.a.e.a(com.igaworks.v2.core.b.p().k(), "Adbrix_QA", "AppSyncConfig Failed : Can not get S3 config.json file....  ", 2, true);
                            }
                        });

                        // An empty JSON object is sent as the body; the only per-app part of the
                        // request is b.e0 in the URL.
                        JSONObject reqBody = new JSONObject();

                        client.d(15000).c(3)
                                .a(new com.igaworks.v2.core.p.b.d(com.igaworks.v2.core.b.p().k(), 0, String.format(m_2.s, com.igaworks.v2.core.b.e0), reqBody, 60000, false));

                    } catch (Exception e) {
                        // Exceptions raised while building or sending are logged here, and the
                        // outer catch silently drops any further exception.
                        Log.e("Adbrix_QA", "API Error: " + e.getMessage());
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Callback type of the application scan.<br>
     */
    public interface e {
        /**
         * The scan override above receives an e but never calls it.
         */
        void a(String str);
    }

    /**
     * Callback receiving the app config response.<br>
     */
    public interface d {
        /**
         * Receives the response text only from the one-argument handler of the config request.
         */
        public void a(String appInfo);
    }
}
