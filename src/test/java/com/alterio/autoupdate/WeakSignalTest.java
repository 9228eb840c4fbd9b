package com.alterio.autoupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A download that stalls: the downloader's signal check. A class of its own, so that the stalled
 * download, which goes on after the test, ends with this test's JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WeakSignalTest {

	@Test
	public void aStalledDownloadOnMobileDataShowsTheWeakSignalPrompt() throws Exception {
		UpdateCase c = new UpdateCase("cases/weak.xml");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		c.launch(3000).phone.find("alertyes").performClick();
		c.phone.settle(16500);
		assertTrue(c.phone.screen(), c.phone.screen().endsWith("[alertstrMessage] Tín hiệu Wi-Fi yếu, tải xuống bị "
				+ "gián đoạn. Wi-Fi đã ngắt, tiếp tục tải bằng dữ liệu di động！！！\n"
				+ "  [alertyes] Xác nhận\n  [alertno] Hủy"));
	}
}
