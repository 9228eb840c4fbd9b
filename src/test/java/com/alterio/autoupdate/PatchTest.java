/*
 * Drives patch cases end to end, inspecting dialogs, loading-screen text, stored files and
 * WelcomeLoadingView's handlers. Most cases launch, wait, then tap alertyes to accept. Failure
 * cases end on a retry dialog and leave the version at 0.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Resource patches: confirm, download on the loading screen, MD5 check, unzip, version, game; the
 * network the download runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {

	@Test
	public void aPatchIsConfirmedDownloadedUnpackedAndTheGameStarts() throws Exception {
		UpdateCase c = new UpdateCase("cases/patch.xml").launch(3000);
		// 1,8 KB is the patch size shown in the confirm message, with a comma as the decimal mark.
		assertTrue(c.phone.screen(), c.phone.screen().contains(
				"[alertstrMessage] Có bản cập nhật tài nguyên mới (1,8 KB). Tải xuống ngay?"));

		c.phone.find("alertyes").performClick();
		c.phone.settle(1200);
		String loading = c.phone.screen();
		// The pattern needs a progress line ending in the total size and a speed line ending in
		// /s; (?s) lets .* cross line breaks.
		assertTrue(loading, loading.matches("(?s).*\\[patch_download_text\\] [^\n]+/1,8 KB.*"
				+ "\\[patch_speed_text\\] [^\n]+/s.*"));

		c.phone.settle(4500);
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("1", c.read("config/version8.txt"));
		assertTrue(c.read("res/patch1.txt").startsWith("patch 1"));
		// The downloaded 1.zip is deleted after unpacking.
		assertFalse(new File(c.dir, "config/1.zip").exists());
		// Reflection reads the closed loading screen's three private handlers; none may still hold
		// a message with what 0.
		for (String handler : new String[] {"mHandler", "mTipsHandler", "mCartoonHandler"}) {
			Field f = WelcomeLoadingView.class.getDeclaredField(handler);
			f.setAccessible(true);
			assertFalse("the closed loading screen's " + handler + " goes on",
					((Handler) f.get(AutoUpdate.dialog)).hasMessages(0));
		}
	}

	@Test
	public void aPatchWithAWrongSumIsRefused() throws Exception {
		UpdateCase c = new UpdateCase("cases/badmd5.xml").launch(3000);
		c.phone.find("alertyes").performClick();
		c.phone.settle(1500);

		assertTrue(c.phone.screen(), c.phone.screen().endsWith("[alertstrMessage] Tải xuống bị lỗi\n"
				+ "  [alertyes] Thử lại\n  [alertno] Hủy"));
		// A wrong sum leaves the version at 0 and unpacks nothing.
		assertEquals("0", c.read("config/version8.txt"));
		assertFalse(new File(c.dir, "res/patch1.txt").exists());
	}

	@Test
	public void aDamagedWholePackageIsRefusedAndDeleted() throws Exception {
		UpdateCase c = new UpdateCase("cases/badall.xml").launch(3000);
		c.phone.find("alertyes").performClick();
		c.phone.settle(1500);

		assertTrue(c.phone.screen(), c.phone.screen().endsWith("[alertstrMessage] Tải xuống bị lỗi\n"
				+ "  [alertyes] Thử lại\n  [alertno] Hủy"));
		// The damaged all.zip is also deleted from config.
		assertFalse(new File(c.dir, "config/all.zip").exists());
	}

	@Test
	public void aDownloadWithoutNetworkOffersARetryThatCompletesIt() throws Exception {
		UpdateCase c = new UpdateCase("cases/patches.xml").launch(3000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so that the retry can restore it.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		c.phone.find("alertyes").performClick();
		c.phone.settle(1000);
		// With no network the download stops on a retry dialog; restoring the network and tapping
		// retry completes it at version 3.
		assertTrue(c.phone.screen(), c.phone.screen().endsWith(
				"[alertstrMessage] Tín hiệu Wi-Fi yếu, tải xuống bị gián đoạn！！！！\n"
				+ "  [alertyes] Thử lại\n  [alertno] Hủy"));

		shadowOf(cm).setActiveNetworkInfo(network);
		c.phone.find("alertyes").performClick();
		c.phone.settle(3000);
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("3", c.read("config/version8.txt"));
	}

	@Test
	public void onWifiTheConnectionIsNotTakenForMobileData() throws Exception {
		new UpdateCase("cases/patch.xml").launch(3000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network must not count as mobile data, so isMobileConnected returns
		// false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(ResourceLoader.getInstance().isMobileConnected(RuntimeEnvironment.getApplication()));
	}
}
