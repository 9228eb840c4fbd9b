/*
 * Shows a LoginDialog on a plain activity, sets its text and a dismiss listener, then finds the
 * dialog's text view and button by resource name through ResourceUtil and checks that one click
 * both hides the dialog and calls the listener.
 */
package com.alterio.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

	@Test
	public void showsItsTextAndTheButtonDismissesAndCallsBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambda record the call.
		final boolean[] called = new boolean[1];
		LoginDialog dialog = new LoginDialog(activity);
		dialog.showDialog();
		dialog.setText("Máy chủ đang bảo trì");
		// Set after showDialog and setText, so the listener is picked up at click time, not at
		// show time.
		dialog.setDialogDismissLinstener(() -> called[0] = true);

		Dialog shown = ShadowDialog.getLatestDialog();
		TextView text = shown.findViewById(ResourceUtil.getId(activity, "l5_login_dialog_textview"));
		assertEquals("Máy chủ đang bảo trì", text.getText().toString());
		assertTrue(dialog.isShow());

		Button button = shown.findViewById(ResourceUtil.getId(activity, "l5_login_dialog_button"));
		assertEquals("Xác nhận", button.getText().toString());
		button.performClick();
		assertFalse(dialog.isShow());
		assertTrue(called[0]);
	}
}
