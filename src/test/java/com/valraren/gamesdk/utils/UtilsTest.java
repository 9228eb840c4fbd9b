/*
 * Calls Utils.showDialog with the in-game button layout name while the game runs, and checks that
 * the menu opens as a dialog over MainActivity with its notices and news tabs. It also checks that
 * one view has been loaded into the main container, and that the close button dismisses the
 * dialog.
 */
package com.valraren.gamesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alterio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void showDialogOpensTheInGameMenuOverTheGame() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);

		Utils.INSTANCE.showDialog("frag_show_ingame_button", phone.top());
		phone.settle(1000);
		assertTrue(phone.top() instanceof MainActivity);
		// The screen text is also the failure message, so a mismatch shows what was on screen.
		assertTrue(phone.screen(), phone.screen().startsWith("MainActivity + dialog\n  [txtThongBao] Thông báo\n  [txtTinTuc] Tin tức"));
		// The notices tab opens first.
		assertEquals(1, ((ViewGroup) phone.find("contanner_main")).getChildCount());

		phone.find("btnClose").performClick();
		phone.settle(500);
		assertNull(phone.dialog());
	}
}
