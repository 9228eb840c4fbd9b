package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Resource patches: confirm, download on the loading screen, MD5 check, unzip, version, game. */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {

	@Test
	public void aPatchIsConfirmedDownloadedUnpackedAndTheGameStarts() throws Exception {
		UpdateCase c = new UpdateCase("cases/patch.xml").launch(3000);
		assertTrue(c.phone.screen(), c.phone.screen().contains(
				"[alertstrMessage] Có bản cập nhật tài nguyên mới (1,8 KB). Tải xuống ngay?"));

		c.phone.find("alertyes").performClick();
		c.phone.settle(1200);
		String loading = c.phone.screen();
		assertTrue(loading, loading.matches("(?s).*\\[patch_download_text\\] [^\n]+/1,8 KB.*"
				+ "\\[patch_speed_text\\] [^\n]+/s.*"));

		c.phone.settle(4500);
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("1", c.read("config/version8.txt"));
		assertTrue(c.read("res/patch1.txt").startsWith("patch 1"));
		assertFalse(new File(c.dir, "config/1.zip").exists());
	}

	@Test
	public void aPatchWithAWrongSumIsRefused() throws Exception {
		UpdateCase c = new UpdateCase("cases/badmd5.xml").launch(3000);
		c.phone.find("alertyes").performClick();
		c.phone.settle(1500);

		assertTrue(c.phone.screen(), c.phone.screen().endsWith("[alertstrMessage] Tải xuống bị lỗi\n"
				+ "  [alertyes] Thử lại\n  [alertno] Hủy"));
		assertEquals("0", c.read("config/version8.txt"));
		assertFalse(new File(c.dir, "res/patch1.txt").exists());
	}

	@Test
	public void aDownloadWithoutNetworkOffersARetryThatCompletesIt() throws Exception {
		UpdateCase c = new UpdateCase("cases/patches.xml").launch(3000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		c.phone.find("alertyes").performClick();
		c.phone.settle(1000);
		assertTrue(c.phone.screen(), c.phone.screen().endsWith(
				"[alertstrMessage] Tín hiệu Wi-Fi yếu, tải xuống bị gián đoạn！！！！\n"
				+ "  [alertyes] Thử lại\n  [alertno] Hủy"));

		shadowOf(cm).setActiveNetworkInfo(network);
		c.phone.find("alertyes").performClick();
		c.phone.settle(3000);
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("3", c.read("config/version8.txt"));
	}
}
