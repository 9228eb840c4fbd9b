/*
 * Launches the app with no active network and clicks the prompt's alertno button, expecting the
 * app to exit with status 0; a temporary SecurityManager turns that exit into an exception so the
 * test JVM keeps running.
 */
package com.alterio.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import standin.Phone;

/** The no-network prompt's Exit button (its Settings button: AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkPromptTest {

	@Test
	public void exitEndsTheApp() throws Exception {
		Phone phone = new Phone();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		phone.launch().settle(1000);

		// Stays -1 if checkExit is never reached, so the final assertion also fails when no exit
		// is asked for.
		final int[] exit = {-1};
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			phone.find("alertno").performClick();
		} catch (SecurityException expected) {
			// System.exit was called and stopped here.
		} finally {
			// Restored in finally, so later tests run without the exit interceptor.
			System.setSecurityManager(before);
		}
		assertEquals(0, exit[0]);
	}
}
