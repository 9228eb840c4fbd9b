/*
 * Runs the extra-package case: the game activity reports the pending package, its version and
 * size, and then either downloads it or is cancelled by back and a confirm.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.alterio.common.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The extra package the game asks for (served slowly by the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ExtraPackageTest {

	@Test
	public void theGameDownloadsTheExtraPackage() throws Exception {
		UpdateCase c = new UpdateCase("cases/extra.xml").launch(3000);
		BaseActivity game = (BaseActivity) c.phone.top();
		assertTrue(game.isDownloadExtraPackage());
		assertEquals("1", game.getExtraVersion());
		// The size is compared as formatted text, with a comma as the decimal mark.
		assertEquals("1,8 KB", game.getExtraPackageSize());

		game.showDownloadExtraPackage();
		// The 9000 ms wait covers the download and unpack before the game's messages are read.
		c.phone.settle(9000);
		assertTrue(UpdateCase.game().toString(), UpdateCase.game().contains("MainLogic.OnPackageDownloaded"));
		assertTrue(c.read("res/ext/ext.txt").startsWith("extra package"));
		// Once the package is in place, the activity no longer reports one pending.
		assertFalse(game.isDownloadExtraPackage());
	}

	@Test
	public void backCancelsTheExtraPackage() throws Exception {
		UpdateCase c = new UpdateCase("cases/extra.xml").launch(3000);
		((BaseActivity) c.phone.top()).showDownloadExtraPackage();
		// 800 ms lets the loading dialog appear while the download is still running.
		c.phone.settle(800);
		Dialog loading = c.phone.dialog();
		// A full down and up pair is sent, because a back press needs both.
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		c.phone.settle(200);
		assertTrue(c.phone.screen(), c.phone.screen().contains("[alertstrMessage] Hủy tải gói mở rộng?"));

		c.phone.find("alertyes").performClick();
		c.phone.settle(3000);
		assertTrue(UpdateCase.game().contains("MainLogic.OnPackageDownloadCanceled"));
		assertFalse(UpdateCase.game().contains("MainLogic.OnPackageDownloaded"));
	}
}
