/*
 * Robolectric tests of start-up. A launch reaches the game activity holding the player view, a
 * missing network shows a dialog whose yes button opens system settings, and a login code sent
 * from the game opens the login screen. Each test drives the app through Phone's launch, settle,
 * screen and find calls.
 */
package com.alterio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.alterio.common.inface.SDKManager;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.AuthenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensTheGameOnceTheUpdateCheckPasses() throws Exception {
		Phone phone = new Phone().launch();
		// Waiting 4000 ms lets the launch and update check finish before the top activity is read.
		phone.settle(4000);

		assertTrue(phone.top() instanceof MainActivity);
		ViewGroup content = phone.top().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void withoutNetworkThePlayerIsAskedToConnect() throws Exception {
		Phone phone = new Phone();
		// The active network is cleared before launch, so the no-network dialog is what the screen
		// shows.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		phone.launch().settle(1000);

		assertEquals("MainActivity + dialog\n  [alertTitle] Au Mobile\n"
				+ "  [alertstrMessage] Không có kết nối mạng. Vui lòng kiểm tra cài đặt mạng.\n"
				+ "  [alertyes] Cài đặt\n  [alertno] Thoát", phone.screen());
		phone.find("alertyes").performClick();
		assertEquals("android.settings.SETTINGS", shadowOf(phone.top())
				.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void loginCodeFromTheGameOpensTheLoginScreen() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);

		// Sending 1 once the game is up switches the top activity to the login screen within a
		// second.
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		assertTrue(phone.top() instanceof AuthenActivity);
		assertTrue(phone.screen().contains("[btn_login] Đăng nhập"));
	}
}
