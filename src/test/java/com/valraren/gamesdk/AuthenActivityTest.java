/*
 * Exercises the SDK's login screen. loginScreen launches the app, sends message 1 and expects
 * AuthenActivity on top. The tests then work its buttons, tabs, terms link and language spinner
 * through Phone's lookup by view id name. They read the outcome from visibility, field errors,
 * button text and the text Phone.screen() returns. One test rewrites the stored config.sdk with
 * Utils.encrypt to change which login methods the next opening offers.
 */
package com.valraren.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.common.inface.SDKManager;
import com.google.android.material.tabs.TabLayout;
import com.valraren.gamesdk.utils.Utils;
import com.valraren.splay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AuthenActivityTest {

	private static Phone loginScreen() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		assertTrue(phone.top() instanceof AuthenActivity);
		return phone;
	}

	@Test
	public void loginTabOffersTheLoginMethodsOfTheConfig() throws Exception {
		// The stand-in's config offers guest, Google and Facebook login.
		Phone phone = loginScreen();
		assertEquals(View.VISIBLE, phone.find("btn_guest_login").getVisibility());
		assertEquals(View.VISIBLE, phone.find("btn_gg").getVisibility());
		assertEquals(View.VISIBLE, phone.find("btn_fb").getVisibility());

		// The screen is closed first, so the next message 1 opens a new AuthenActivity that reads
		// the rewritten config.
		phone.find("btn_close").performClick();
		phone.settle(500);
		// The rewritten config lists only LOGIN_SCOIN. After reopening, btn_login stays visible
		// while the guest, Google and Facebook buttons are gone, so the config is read on each
		// opening.
		Utils.INSTANCE.encrypt("{\"status\":true,\"error_code\":0,\"data\":{\"loginMethods\":[\"LOGIN_SCOIN\"]}}",
				"config.sdk", RuntimeEnvironment.getApplication());
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		assertTrue(phone.top() instanceof AuthenActivity);
		assertEquals(View.VISIBLE, phone.find("btn_login").getVisibility());
		assertEquals(View.GONE, phone.find("btn_guest_login").getVisibility());
		assertEquals(View.GONE, phone.find("btn_gg").getVisibility());
		assertEquals(View.GONE, phone.find("btn_fb").getVisibility());
	}

	@Test
	public void registerTabShowsItsValidationMessages() throws Exception {
		Phone phone = loginScreen();
		((TabLayout) phone.find("tabs")).getTabAt(1).select();
		phone.settle(500);

		// An empty submit sets validator_empty as the username field's error.
		phone.find("btn_register").performClick();
		phone.settle(2500);
		EditText username = (EditText) phone.find("edt_username");
		assertEquals(phone.top().getString(R.string.validator_empty), String.valueOf(username.getError()));

		// With a username filled in and the mismatched passwords abc123 and abc124, the username
		// error clears and the confirm-password message appears in the screen text instead.
		username.setText("dancer01");
		((EditText) phone.find("edt_password")).setText("abc123");
		((EditText) phone.find("edt_password_confirm")).setText("abc124");
		phone.find("btn_register").performClick();
		phone.settle(1000);
		assertNull(username.getError());
		assertTrue(phone.screen().contains(phone.top().getString(R.string.validator_confirm_password)));
		assertFalse(phone.screen().contains(phone.top().getString(R.string.validator_empty)));

		// The terms page and back: the tabs' close button still closes the screen.
		TextView tos = (TextView) phone.find("chbox_tos");
		Spanned text = (Spanned) tos.getText();
		// Clicks the first ClickableSpan in the checkbox text, which opens the terms page.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tos);
		phone.settle(500);
		assertTrue(phone.screen().contains("[title] Điều khoản sử dụng"));
		phone.top().onBackPressed();
		phone.settle(500);
		phone.find("btn_close").performClick();
		phone.settle(500);
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void theLanguageSpinnerRestartsTheScreenInThePickedLanguage() throws Exception {
		Phone phone = loginScreen();
		assertEquals("Đăng nhập", ((Button) phone.find("btn_login")).getText().toString());

		// Picking English restarts the screen: AuthenActivity is on top again, its texts are in
		// English and the spinner shows English.
		pick(phone, "English");
		assertTrue(phone.top() instanceof AuthenActivity);
		assertEquals("Log in", ((Button) phone.find("btn_login")).getText().toString());
		assertTrue(phone.screen().contains("Forgot password?"));
		assertEquals("English", ((Spinner) phone.find("language_spinner")).getSelectedItem());

		pick(phone, "Tiếng Việt");
		assertEquals("Đăng nhập", ((Button) phone.find("btn_login")).getText().toString());
		assertTrue(phone.screen().contains("Quên mật khẩu?"));
	}

	private static void pick(Phone phone, String language) throws Exception {
		Spinner spinner = (Spinner) phone.find("language_spinner");
		// Selects every entry equal to the given name. If none matches, nothing is selected and
		// the 1500 ms settle only waits.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (language.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		phone.settle(1500);
	}
}
