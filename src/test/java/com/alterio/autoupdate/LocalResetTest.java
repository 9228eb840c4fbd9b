/*
 * Checks the reset that runs when stored resources lack the unity472 marker file. The test expects
 * a toast, the res folder removed, the marker written, the version set to 0, a restart alarm for
 * the launcher, and the process killed.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.alterio.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalResetTest {

	@Test
	public void resourcesWithoutTheUnityVersionMarkerAreClearedAndTheAppRestarts() throws Exception {
		// isFirst11 and version8 exist but unity472 does not, which is the state that triggers the
		// reset.
		UpdateCase c = new UpdateCase("version.xml").write("config/isFirst11.txt", "true")
				.write("res/old.txt", "old").write("config/version8.txt", "5");
		c.launch(3000);

		assertEquals("Đang sắp xếp lại tài nguyên, vui lòng đợi……", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(c.dir, "res").exists());
		assertEquals("472", c.read("config/unity472.txt"));
		assertEquals("0", c.read("config/version8.txt"));
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		// The restart is detected through the pending intent of the next scheduled alarm.
		assertEquals(LauncherActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
				.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
