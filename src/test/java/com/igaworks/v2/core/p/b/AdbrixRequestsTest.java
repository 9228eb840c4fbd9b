/*
 * Makes requests through new a() calls against StandInServer, with ShadowAdvertisingIdClient
 * supplying the advertising id. The outcomes arrive on other threads, so waitFor polls the
 * adbrix_rm preferences, the shared b.p().r value or the Adbrix_QA log until they change. The
 * tests then check preference flags, the recorded request body or the stored value. b.p().r is set
 * to null or a marker value before a call so that its change can be seen.
 */
package com.igaworks.v2.core.p.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.v2.core.b;
import com.valraren.gamesdk.core.ShadowAdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Phone;
import standin.StandInServer;

/** The AdBrix SDK's own requests (the SDK calls them; here the test does), once the app has started AdBrix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class AdbrixRequestsTest {

	/**
	 * The key the tests expect in the sent requests and register for the deferred deep link.
	 */
	private static final String APP_KEY = "YOUR_ADBRIX_APP_KEY";

	private Context context;
	private StandInServer server;
	private SharedPreferences adbrixPrefs;

	@Before
	public void launch() throws Exception {
		Phone phone = new Phone();
		server = StandInServer.start(null);
		// Started and reset before the launch, so requests made during start-up are recorded after
		// the reset.
		server.reset();
		phone.launch().settle(2500);
		context = RuntimeEnvironment.getApplication();
		adbrixPrefs = context.getSharedPreferences("adbrix_rm", Context.MODE_PRIVATE);
	}

	@Test
	public void gdprErasureIsSentForTheAdvertisingIdAndFlagged() throws Exception {
		// A deferred link is registered for this device, yet after the erasure the next lookup
		// yields an empty deeplink.
		server.addDeferredDeepLink(APP_KEY, ShadowAdvertisingIdClient.ID, "aumobile://event/7");
		new a().a(context, false);
		// Waits for the sync flag to exist; both GdprForgetMe and GdprForgetMeSererSync must then
		// be 1.
		waitFor(() -> adbrixPrefs.contains("GdprForgetMeSererSync"));

		assertEquals(1L, adbrixPrefs.getLong("GdprForgetMe", 0));
		assertEquals(1L, adbrixPrefs.getLong("GdprForgetMeSererSync", 0));
		// Recorded entries are method, path and body separated by spaces, so split(" ", 3)[2] is
		// the whole body, spaces included.
		JSONObject sent = new JSONObject(server.requests().stream().filter(r -> r.startsWith("POST gateway.example/adbrix/gdpr "))
				.findFirst().get().split(" ", 3)[2]);
		assertEquals(ShadowAdvertisingIdClient.ID, sent.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));
		assertEquals(APP_KEY, sent.getJSONObject("extensions").getJSONObject("gdpr.adbrix.io").getString("appkey"));
		// The erased device no longer gets its deferred deep link.
		b.p().r = null;
		new a().a(context);
		waitFor(() -> b.p().r != null);
		assertEquals("{\"deeplink\":\"\"}", b.p().r);
	}

	@Test
	public void theDeferredDeepLinkOfThisDeviceIsKept() throws Exception {
		// Cleared first so waitFor sees this call's answer and not a value left by an earlier
		// test.
		b.p().r = null;
		server.addDeferredDeepLink(APP_KEY, ShadowAdvertisingIdClient.ID, "aumobile://event/7");
		new a().a(context);
		waitFor(() -> b.p().r != null);

		assertEquals("{\"deeplink\":\"aumobile://event/7\"}", b.p().r);
	}

	@Test
	public void theAppConfigurationReachesTheCallback() throws Exception {
		BlockingQueue<String> config = new ArrayBlockingQueue<>(1);
		// config::add puts the callback's value into a one-slot queue. poll waits up to ten
		// seconds, and a timeout yields null, which fails in the JSONObject constructor.
		new a().a(config::add);

		assertEquals(APP_KEY, new JSONObject(config.poll(10, TimeUnit.SECONDS)).getString("appkey"));
	}

	@Test
	public void withoutTheServerEachRequestTakesItsFailurePath() throws Exception {
		// The sync flag starts at 1 and r at "earlier" so every failure path shows. The flag drops
		// to 0, GdprForgetMe stays unset, and r keeps "earlier" although a successful config
		// callback would overwrite it; both failures are logged under Adbrix_QA.
		adbrixPrefs.edit().putLong("GdprForgetMeSererSync", 1L).commit();
		b.p().r = "earlier";
		StandInServer.stop();
		new a().a(context, false);
		new a().a(context);
		new a().a(info -> b.p().r = "config " + info);
		waitFor(() -> adbrixPrefs.getLong("GdprForgetMeSererSync", 1) == 0
				&& ShadowLog.getLogsForTag("Adbrix_QA").stream().anyMatch(l -> l.msg.equals("Deferred deeplink: null"))
				&& ShadowLog.getLogsForTag("Adbrix_QA").stream().anyMatch(l -> l.msg.startsWith("AppSyncConfig Failed")));

		assertEquals(0L, adbrixPrefs.getLong("GdprForgetMe", 0));
		assertEquals("earlier", b.p().r);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 100 polls 100 ms apart, about ten seconds; the final assert fails the test if
		// the condition is still false.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
