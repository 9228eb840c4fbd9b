/*
 * Drives the account screens through Robolectric the way a player would: each test types into
 * fields by view id, taps buttons, then checks the screen text, the requests StandInServer
 * recorded, or the message the game received. Before each test the app is launched, the server is
 * reset, the log is cleared and the login screen is brought up. gameGot reads game messages back
 * from the Unity log tag. The Google and Facebook sign-in activities are never run: the test takes
 * the intent each was started with from the activity's shadow and hands the activity a built
 * result. Each tap is followed by a settle, so the assertions after it see what the tap started.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alterio.activity.MainActivity;
import com.alterio.common.inface.SDKManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.valraren.gamesdk.helper.SplayPrefHelper;
import com.valraren.splay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import standin.Phone;
import standin.StandInServer;

/** The login, register and forgot-password screens, played as the player does against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	private Phone phone;
	private StandInServer server;

	@Before
	public void openTheLoginScreen() throws Exception {
		phone = new Phone();
		// start runs before every test, including after the maintenance test's stop(); reset
		// follows so each test sees only the accounts it adds itself.
		server = StandInServer.start(null);
		server.reset();
		phone.launch().settle(4000);
		// Clears what was logged during launch, so gameGot sees only what the game is sent during
		// the test.
		ShadowLog.clear();
		// Brings up the login screen whose fields the tests type into; the inactive-account test
		// makes the same call again after closing the screen.
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
	}

	@Test
	public void loginByUsernameSendsTheSessionToTheGame() throws Exception {
		server.addAccount("player01", "abc123", null, null);
		type("edt_username", "player01");
		type("edt_password", "abc123");
		tap("btn_login");
		assertTrue(phone.top() instanceof MainActivity);
		// The game's message carries the username between "&@&" separators; matching the
		// separators too keeps a longer name such as player010 from passing.
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&player01&@&"));
	}

	@Test
	public void loginErrorsShowTheValidatorsAndTheServersMessages() throws Exception {
		tap("btn_login");
		assertTrue(phone.screen().contains("[textinput_error] Không được để trống."));
		// No /server/login request may be recorded: the empty form is stopped on the phone before
		// anything reaches the server.
		assertEquals(0, server.requests().stream().filter(r -> r.contains("/server/login")).count());

		server.addAccount("player02", "abc123", null, null);
		type("edt_username", "player02");
		type("edt_password", "wrong99");
		tap("btn_login");
		// With the name known but the password wrong, the server's own message is shown in the
		// message view.
		assertTrue(phone.screen().contains("[message] Mật khẩu không đúng"));
	}

	@Test
	public void guestLoginPlaysAtOnce() throws Exception {
		tap("btn_guest_login");
		assertTrue(phone.top() instanceof MainActivity);
		// Guest names are generated, so only the guest_ prefix is checked.
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&guest_"));
	}

	@Test
	public void googleSignInResultLogsInThroughCreateInfoGoogle() throws Exception {
		Activity authen = phone.top();
		tap("btn_gg");
		// Robolectric does not run the started activity, so the intent is taken from the shadow,
		// its target is checked, and a result is sent back for it.
		ShadowActivity.IntentForResult signIn = shadowOf(authen).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

		// A successful result under the extra keys Google's sign-in client reads, for an account
		// whose id is g1001.
		Intent result = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
				.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("g1001", null, "an@example.com",
						"An Nguyen", null, null, null, 4102444800L, "obf1001", new HashSet<>()));
		// Delivers the result to the screen's onActivityResult as if the sign-in activity had
		// finished.
		shadowOf(authen).receiveResult(signIn.intent, Activity.RESULT_OK, result);
		phone.settle(1500);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/create_info_google") && r.contains("googleId=g1001")));
		// The game receives the Google id with a gg_ prefix as the username.
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&gg_g1001&@&"));
	}

	@Test
	public void facebookSignInResultLogsInThroughOauthFacebook() throws Exception {
		// Registers the token that the built result carries, so the server has a user to resolve
		// it to.
		server.addFacebookUser("fbtoken1001", "fb1001", "Binh Tran", "binh@example.com");
		Activity authen = phone.top();
		tap("btn_fb");
		ShadowActivity.IntentForResult signIn = shadowOf(authen).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", signIn.intent.getComponent().getClassName());

		shadowOf(authen).receiveResult(signIn.intent, Activity.RESULT_OK, facebookResult(signIn.intent, "fbtoken1001", "fb1001"));
		phone.settle(3000);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/oauth_facebook.aspx") && r.contains("facebookId=fb1001")));
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&fb_fb1001&@&"));
	}

	/** What Facebook's login activity hands back: the request it was given, now with a token. */
	private static Intent facebookResult(Intent signIn, String token, String userId) throws Exception {
		// The Facebook login activity is started with the login request parcelled inside a bundle;
		// the result is built from that same request object.
		Parcelable request = signIn.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
				Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				new Date(4102444800000L), new Date(), new Date(4102444800000L));
		// createTokenResult is not public, hence getDeclaredMethod and setAccessible; its first
		// parameter type is taken from the request's own class.
		Method create = Class.forName("com.facebook.login.LoginClient$Result")
				.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		create.setAccessible(true);
		// The result goes back under the extra key the Facebook login activity uses for its
		// result.
		return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
	}

	@Test
	public void registerByUsernameOffersOtherNamesWhenTakenThenShowsTheSuccessScreen() throws Exception {
		server.addAccount("dancer", "abc123", null, null);
		tap("tab_signup");
		type("edt_username", "dancer");
		type("edt_password", "abc123");
		type("edt_password_confirm", "abc123");
		((CompoundButton) phone.find("chbox_tos")).setChecked(true);
		// The name is taken, so the screen offers other names instead, dancer1 among them.
		tap("btn_register");
		assertTrue(phone.screen().contains("dancer1"));

		// Registering the offered name reaches the success screen, which shows that name in
		// tv_username.
		type("edt_username", "dancer1");
		tap("btn_register");
		assertEquals("dancer1", text("tv_username"));
		tap("btn_finish");
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&dancer1&@&"));
	}

	@Test
	public void registerByMobileIsActiveAfterTheTextedCode() throws Exception {
		tap("tab_signup");
		tap("btn_mobile_register");
		type("edt_username", "0912345678");
		type("edt_password", "abc123");
		type("edt_password_confirm", "abc123");
		((CompoundButton) phone.find("chbox_tos")).setChecked(true);
		tap("btn_register");
		// The code the server texted is read back from the server and typed in full.
		type("edt_otp_full", server.lastOtp());
		tap("btn_confirm");
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&0912345678&@&"));
	}

	@Test
	public void aCodeDigitDeletedAndTypedAgainTakesItsPlace() throws Exception {
		tap("tab_signup");
		tap("btn_mobile_register");
		type("edt_username", "0911222333");
		type("edt_password", "abc123");
		type("edt_password_confirm", "abc123");
		((CompoundButton) phone.find("chbox_tos")).setChecked(true);
		tap("btn_register");
		String otp = server.lastOtp();
		EditText code = (EditText) phone.find("edt_otp_full");
		// Types the code with its last digit raised by one, wrapping 9 to 0: for code 123459 it
		// types 12345 and then 0, so the field holds a wrong code before the delete. The code must
		// have at least six digits.
		for (char digit : (otp.substring(0, 5) + (char) ('0' + (otp.charAt(5) - '0' + 1) % 10)).toCharArray()) {
			// KEYCODE_0 to KEYCODE_9 are consecutive, so adding a digit's value to KEYCODE_0 gives
			// that digit's key.
			press(code, KeyEvent.KEYCODE_0 + digit - '0');
		}
		// Delete removes the wrong last digit, and the right digit must take its place, giving
		// back the exact code.
		press(code, KeyEvent.KEYCODE_DEL);
		press(code, KeyEvent.KEYCODE_0 + otp.charAt(5) - '0');
		assertEquals(otp, code.getText().toString());
		tap("btn_confirm");
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&0911222333&@&"));
	}

	@Test
	public void termsAndPrivacyShowTheBundledPagesWhenTheirLinksInThisLanguageAreMissing() throws Exception {
		SplayPrefHelper prefs = SplayPrefHelper.getInstance(phone.top());
		// Empty Vietnamese links make the screen fall back to the HTML pages bundled in assets.
		prefs.setTos_url_vi("");
		prefs.setPrivacy_url_vi("");
		tap("tab_signup");
		link(R.string.tos_2);
		assertEquals("file:///android_asset/tos_vi.html", shadowOf((WebView) phone.find("webview")).getLastLoadedUrl());
		// Going back closes the terms page, so the privacy link on the check box can be tapped
		// next.
		phone.top().onBackPressed();
		phone.settle(500);
		link(R.string.lbl_pivacy_policy);
		assertEquals("file:///android_asset/privacy_vi.html", shadowOf((WebView) phone.find("webview")).getLastLoadedUrl());
	}

	@Test
	public void anInactiveMobileAccountIsConfirmedFromTheLoginScreen() throws Exception {
		tap("tab_signup");
		tap("btn_mobile_register");
		type("edt_username", "0987654321");
		type("edt_password", "abc123");
		type("edt_password_confirm", "abc123");
		((CompoundButton) phone.find("chbox_tos")).setChecked(true);
		tap("btn_register");
		// Closing the code screen without confirming leaves the new account inactive; the login
		// screen is then opened again.
		tap("btn_close");
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);

		type("edt_username", "0987654321");
		type("edt_password", "abc123");
		tap("btn_login");
		// Logging in with the inactive account asks for a code again; it is read from the server
		// only after the login tap.
		type("edt_otp_full", server.lastOtp());
		tap("btn_confirm");
		assertTrue(gameGot("UI_ThirdLogin.OnMessageVietnam ").contains("&@&0987654321&@&"));
	}

	@Test
	public void forgotPasswordByEmailSendsTheMail() throws Exception {
		server.addAccount("mailer", "abc123", null, "mailer@example.com");
		tap("txt_forgot_pass");
		type("edt_username", "mailer");
		tap("btn_next");
		tap("radio_email");
		tap("btn_next");
		// The first thing the server sent is a mail to the account's email address.
		assertTrue(server.sent().get(0).startsWith("EMAIL mailer@example.com"));
		// The notice shows the address masked.
		assertTrue(phone.screen().contains("Hướng dẫn đặt lại mật khẩu đã được gửi tới email m***@example.com"));
	}

	@Test
	public void forgotPasswordByMobileSetsTheNewPasswordInThreeSteps() throws Exception {
		server.addAccount("texter", "abc123", "0911222333", null);
		tap("txt_forgot_pass");
		type("edt_username", "texter");
		tap("btn_next");
		// The account's mobile number ends in 2333; those last four digits are asked for before a
		// code is texted.
		type("edt_last_digit", "2333");
		tap("btn_next");
		type("edt_otp_full", server.lastOtp());
		tap("btn_next");
		type("edt_password", "new456");
		type("edt_password_confirm", "new456");
		tap("btn_reset_pw");
		assertTrue(phone.screen().contains(phone.top().getString(R.string.update_password_successfully)));
		// The third step's request must carry the new password.
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("step=3") && r.contains("new_password=new456")));
	}

	@Test
	public void forgotPasswordWithoutMobileOrEmailShowsTheMissingInfoNotice() throws Exception {
		server.addAccount("bare01", "abc123", null, null);
		tap("txt_forgot_pass");
		type("edt_username", "bare01");
		tap("btn_next");
		// An account with neither mobile nor email gets the missing-info fragment in the
		// container.
		assertTrue(((FragmentActivity) phone.top()).getSupportFragmentManager()
				.findFragmentById(R.id.container) instanceof MissingInfoAccountFragment);
	}

	@Test
	public void aLockedAccountAtLoginGetsTheLockedDialogWhoseCallButtonDials() throws Exception {
		server.addAccount("locked02", "abc123", null, null);
		server.lock("locked02");
		type("edt_username", "locked02");
		type("edt_password", "abc123");
		tap("btn_login");
		assertEquals("Tài khoản đã bị khóa. Vui lòng liên hệ hỗ trợ", text("lbl_content"));
		// The activity is taken before the click because the dial intent is recorded on its
		// shadow.
		Activity authen = phone.top();
		phone.find("btn_call").performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(authen).getNextStartedActivity().getAction());
	}

	@Test
	public void theServerNotAnsweringShowsTheMaintenanceMessage() throws Exception {
		// With the server stopped the login request gets no answer, and the maintenance message
		// appears as a toast.
		StandInServer.stop();
		type("edt_username", "player03");
		type("edt_password", "abc123");
		tap("btn_login");
		assertEquals(phone.top().getString(R.string.maintain_error_message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the view with that id, then settles so the next step sees what the click started.
	 */
	private void tap(String id) throws Exception {
		phone.find(id).performClick();
		phone.settle(1500);
	}

	/** A key of the soft keyboard, down and up. */
	private static void press(View view, int keyCode) {
		// The view gets real key events, so its key handling, such as delete, runs; type, by
		// contrast, replaces the whole text at once.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Taps the link of the terms check box that shows the text. */
	private void link(int text) throws Exception {
		TextView box = (TextView) phone.find("chbox_tos");
		Spanned shown = (Spanned) box.getText();
		// Checks every clickable span on the box's text and clicks the one whose covered text
		// equals the string resource; with no match nothing is clicked, and the caller's WebView
		// check fails.
		for (ClickableSpan link : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
			if (phone.top().getString(text).equals(shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString())) {
				link.onClick(box);
			}
		}
		phone.settle(1500);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private void type(String id, String text) {
		((TextView) phone.find(id)).setText(text);
	}

	private String text(String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	private static String gameGot(String what) {
		// The game's messages are logged under tag Unity as "UnitySendMessage " plus the target;
		// callers end the target with a space so a longer method name cannot match. The first
		// match is returned, or an empty string, so contains() fails instead of throwing when
		// nothing was sent.
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("UnitySendMessage " + what)).findFirst().orElse("");
	}
}
