/*
 * Checks that an app update ends by handing the downloaded package to the system installer through
 * a content URI.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

	@Test
	public void aNewerAppIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		UpdateCase c = new UpdateCase("cases/apk.xml").launch(3000);
		c.phone.find("alertyes").performClick();
		Intent install = null;
		// The download runs in the background, so the loop polls up to 40 times at 100 ms, about
		// four seconds, for the started installer intent.
		for (int i = 0; i < 40 && install == null; i++) {
			UpdateCase.idle(100);
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content://com.valraren.aumobilevtc.ddlfileprovider/ext_files/xuanqu/lwts/config/game.apk",
				install.getData().toString());
		// The read grant lets the installer open the file provider URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// apktemp.txt records where the package was saved.
		assertTrue(c.read("config/apktemp.txt").endsWith("/xuanqu/lwts/config/game.apk"));
	}
}
