/*
 * Checks that app start, game calls through SDKManager, a purchase, an install-referrer broadcast
 * and a new push token reach the trackers. The evidence comes from three sources: the server's
 * recorded requests, ShadowLog lines under each SDK's tag, and a shadow that records Firebase
 * Analytics events. The @Config instruments the Google packages so the two shadows can replace
 * their classes. reached() folds five counts into one string, so a test can assert that an event
 * arrived exactly once at each tracker.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.alterio.common.inface.SDKManager;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valraren.gamesdk.helper.SplayPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.Phone;
import standin.StandInServer;

/** Tracking: the app's and the SDK's start, the game's progress events, the install referrer, the push token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAdvertisingIdClient.class, TrackingTest.ShadowFirebaseAnalytics.class},
		instrumentedPackages = {"com.google.android.gms.ads.identifier", "com.google.firebase.analytics"})
public class TrackingTest {

	/** Records the events logged to Firebase Analytics (name and sorted parameters), which sends nothing on the test phone. */
	@Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
	public static class ShadowFirebaseAnalytics {
		/**
		 * Shared by every shadow instance and cleared in launch() before the phone starts, so it
		 * holds only the current test's events.
		 */
		static final List<String> events = new ArrayList<>();

		@Implementation
		protected void logEvent(String name, Bundle params) {
			// Keys are sorted and joined as " key=value", so the string does not depend on the
			// Bundle's key order; for example, "purchase currency=VND item_category=GOOGLE_PLAY
			// ...".
			events.add(name + (params == null ? "" : params.keySet().stream().sorted()
					.map(k -> " " + k + "=" + params.get(k)).collect(Collectors.joining())));
		}
	}

	private Phone phone;
	private StandInServer server;
	private Application app;

	@Before
	public void launch() throws Exception {
		ShadowFirebaseAnalytics.events.clear();
		phone = new Phone();
		server = StandInServer.start(null);
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// A fresh install.
		SplayPrefHelper.getInstance(app).setFirstOpen("");
		phone.launch().settle(3000);
		// Debug mode with APP_EVENTS makes the Facebook SDK log each app event it creates, which
		// reached() counts under FacebookSDK.AppEvents.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
	}

	@Test
	public void appStartInitialisesTheTrackersAndSendsFirstOpenEverywhere() {
		assertTrue(FacebookSdk.isInitialized());
		assertEquals(1, FirebaseApp.getApps(app).size());
		// No "Crashlytic Init" line is expected on this start.
		assertTrue(logs("SplayGameSDK").stream().noneMatch(m -> m.startsWith("Crashlytic Init")));
		assertTrue(logs("AdBrix").contains("initializeSdk YOUR_ADBRIX_APP_KEY"));
		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_first_open"));
		// The first-open request must carry the same AppsFlyer UID that the AppsFlyer SDK reports
		// for this app.
		String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(app);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("\"eventName\":\"vtc_complete_first_open\"")
				&& r.contains("\"appflyersId\":\"" + appsFlyerId + "\"")));
	}

	@Test
	public void aGameEventIsSentOnceToEveryTrackerWithTheAdvertisingId() throws Exception {
		SDKManager.invoke("createRoleSuccess", "role1");
		// createRoleSuccess is sent twice, yet each tracker should count create_role once, and the
		// first role also brings vtc_complete_first_level.
		SDKManager.invoke("createRoleSuccess", "role2");
		phone.settle(1000);

		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_create_role"));
		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_first_level"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("\"eventName\":\"vtc_complete_create_role\"")
				&& r.contains("\"advertisingId\":\"" + ShadowAdvertisingIdClient.ID + "\"")));
	}

	@Test
	public void levelUpsSendTheTutorialEventsOnce() throws Exception {
		SDKManager.invoke("upgradeRoleLevel", "10");
		// Two level-ups, to 10 and 11, must still give each tutorial event only once.
		SDKManager.invoke("upgradeRoleLevel", "11");
		phone.settle(1000);

		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_first_level"));
		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_tutorial"));
		assertEquals("[1, 1, 1, 1, 1]", reached("vtc_complete_over_tutorial"));
	}

	@Test
	public void aPurchaseIsLoggedToFirebase() {
		// The purchase event is expected with currency VND, though the call passes only an item, a
		// method and a value.
		SplayGameSDK.Companion.logPurchaseEvent(app, "aum.android.001", "GOOGLE_PLAY", 22000.0);

		assertTrue(ShadowFirebaseAnalytics.events.contains(
				"purchase currency=VND item_category=GOOGLE_PLAY item_id=aum.android.001 value=22000.0"));
	}

	@Test
	public void anInstallReferrerBroadcastStoresTheAgencyAndSendsItsEvent() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dagency7%26utm_medium%3Dcpc"));
		phone.settle(500);

		assertEquals("agency7", SplayPrefHelper.getInstance(null).getAgencyId());
		assertTrue(ShadowFirebaseAnalytics.events.contains(
				"select_content content_type=install_receiver item_id=utm_source=agency7&utm_medium=cpc item_name="));
	}

	@Test
	public void aNewPushTokenReachesAppsFlyerAndAdBrix() throws Exception {
		// The service class is found in the manifest through its MESSAGING_EVENT filter, then
		// built and created by Robolectric, so handleIntent runs as if Firebase delivered
		// NEW_TOKEN.
		String name = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
				.setPackage(app.getPackageName()), 0).serviceInfo.name;
		FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
				.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
		service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));

		assertTrue(logs("AppsFlyer_6.9.0").contains("[register] Firebase Refreshed Token = token-1"));
		assertTrue(logs("AdBrix").contains("registrationId token-1"));
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** How many times the event reached the tracking server, AppsFlyer, Facebook, Firebase and AdBrix. */
	private String reached(String event) {
		// The counts come in a fixed order: tracking-server posts to the log path, then AppsFlyer,
		// Facebook, Firebase and AdBrix. The Firebase count matches a bare name or a name followed
		// by parameters.
		return List.of(
				server.requests().stream().filter(r -> r.startsWith("POST services.example/ads/v1/log ")
						&& r.contains("\"eventName\":\"" + event + "\"")).count(),
				logs("AppsFlyer_6.9.0").stream().filter(m -> m.equals("******* sendTrackingWithEvent: " + event)).count(),
				logs("FacebookSDK.AppEvents").stream().filter(m -> m.startsWith("Created app event '{\"_eventName\":\"" + event + "\"")).count(),
				ShadowFirebaseAnalytics.events.stream().filter(e -> e.equals(event) || e.startsWith(event + " ")).count(),
				logs("AdBrix").stream().filter(m -> m.equals("event " + event)).count()).toString();
	}
}
