/*
 * Launches the app against several version XML cases and checks which way each goes: a message box
 * with the case's text that keeps the game from starting, or the game's view on screen with the
 * server list taken from that XML. Each test builds a fresh UpdateCase, lets the launch run for
 * 3000 ms, then reads the top activity through the phone.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alterio.common.activity.BaseActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version XML decides: a box that ends the app, or the game (see also AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	/**
	 * Asserts first that the game did not start, so box text is only returned when a box took the
	 * game's place.
	 */
	private static String box(UpdateCase c) {
		assertFalse("the game started", gameShown(c));
		return c.phone.screen();
	}

	/**
	 * The game counts as shown only when the content root's first child is a UnityPlayer; an empty
	 * content view gives false instead of failing on the index.
	 */
	static boolean gameShown(UpdateCase c) {
		ViewGroup content = c.phone.top().findViewById(android.R.id.content);
		return content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer;
	}

	@Test
	public void aServerNotOpenYetShowsItsText() throws Exception {
		UpdateCase c = new UpdateCase("cases/closed.xml").launch(3000);
		assertTrue(box(c).endsWith("[alertstrMessage] Máy chủ chưa mở, vui lòng quay lại sau.\n"
				+ "  [alertyes] Xác nhận"));
	}

	@Test
	public void maintenanceShowsItsText() throws Exception {
		UpdateCase c = new UpdateCase("cases/maintain.xml").launch(3000);
		assertTrue(box(c).endsWith("[alertstrMessage] Máy chủ đang bảo trì, vui lòng quay lại sau.\n"
				+ "  [alertyes] Xác nhận"));
	}

	@Test
	public void aVersionXmlThatCannotBeReadFailsTheConnection() throws Exception {
		UpdateCase c = new UpdateCase("cases/none.xml").launch(3000);
		assertTrue(box(c).endsWith("[alertstrMessage] Kết nối máy chủ thất bại\n  [alertyes] Xác nhận"));
	}

	@Test
	public void aBuildAheadOfTheLiveOneReadsTheTestServersXml() throws Exception {
		UpdateCase c = new UpdateCase("cases/testver.xml").launch(3000);
		assertTrue(gameShown(c));
		assertEquals("Máy chủ thử nghiệm", new org.json.JSONObject(((BaseActivity) c.phone.top()).getServers())
				.getJSONArray("servers").getJSONObject(0).getString("name"));
	}
}
