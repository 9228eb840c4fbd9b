package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alterio.activity.MainActivity;
import com.alterio.common.inface.SDKManager;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rate app with Play's review service answering as Play's own test double does. Its own class:
 * the changed class loading makes a sandbox of its own, so it starts no stand-in server (the
 * bridge needs none for this job).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RateAppTest.ShadowReviewManagerFactory.class,
		instrumentedPackages = "com.google.android.play.core.review")
public class RateAppTest {

	@Implements(ReviewManagerFactory.class)
	public static class ShadowReviewManagerFactory {
		@Implementation
		protected static ReviewManager create(Context context) {
			return new FakeReviewManager(context);
		}
	}

	@Test
	public void theGameIsToldWhenTheReviewFlowEnds() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		SDKManager.SendUnityMessage(20);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("rateApp success", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(
				l -> l.msg.equals("UnitySendMessage PT_ThirdNoticer.OnVoteAppSuc ")));
	}
}
