/*
 * Drives the account flows the game starts through SDKManager and checks the screens, the server's
 * recorded requests and the Unity log lines that follow. Code 1 opens login, code 6 changes
 * account and code 18 deletes, and ExitVTCAccount is called by name. Each test launches a new
 * Phone against a StandInServer that is reset before the launch. The helpers type into views by id
 * and pick the SDK's Unity messages out of ShadowLog.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alterio.activity.MainActivity;
import com.android.volley.Request;
import com.alterio.common.inface.SDKManager;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment;
import com.valraren.gamesdk.helper.VolleyHelper;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Phone;
import standin.StandInServer;

/** The account jobs the game starts through SDKManager: init, saved-session login, logout, delete. */
@RunWith(RobolectricTestRunner.class)
public class SplayGameSDKAccountTest {

	private Phone phone;
	private StandInServer server;

	@Before
	public void launch() throws Exception {
		phone = new Phone();
		server = StandInServer.start(null);
		server.reset();
		// settle(4000) lets startup finish, including the configuration load whose login methods
		// the first test reads back.
		phone.launch().settle(4000);
	}

	@Test
	public void initLoadsTheConfigurationAndUsesTheCachedOneWhenTheServerDoesNotAnswer() throws Exception {
		SplayGameSDK sdk = SplayGameSDK.Companion.getInstance();
		List<String> methods = Arrays.asList("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB");
		assertEquals(methods, sdk.getConfiguration().getLoginMethods());

		// With the server stopped and the in-memory configuration cleared, the second init can
		// only get the same login methods from a saved copy of the earlier reply.
		StandInServer.stop();
		sdk.setConfiguration(null);
		SplayGameSDK.init(phone.top(), "key", "sandboxKey");
		phone.settle(2000);
		assertEquals(methods, sdk.getConfiguration().getLoginMethods());
	}

	@Test
	public void loginWaitsForTheConfigurationItAsksForAgain() throws Exception {
		SplayGameSDK.Companion.getInstance().setConfiguration(null);
		// With no configuration in memory, a code-1 login is expected to send /check_device again.
		SDKManager.SendUnityMessage(1);
		phone.settle(4000);
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/check_device")));
	}

	@Test
	public void twoLoginsToOneAddressGetTheirOwnAnswers() throws Exception {
		server.addAccount("saved01", "abc123", null, null);
		// Both requests go to one URL and differ only in their parameters, so each answer must
		// reach the listener of its own request.
		String url = "https://gateway.example/accountapiv4/server/login?api_key=key";
		List<JSONObject> answers = new ArrayList<>();
		VolleyHelper.INSTANCE.getRequestQueue().add(new SplayJsonRequest(Request.Method.POST, url,
				Map.of("username", "nobody", "password", "abc123"), answers::add, null));
		// Settling between the two adds lets the first answer arrive before the second request is
		// queued. The second answer, for the registered user, must carry error_code 0.
		phone.settle(500);
		VolleyHelper.INSTANCE.getRequestQueue().add(new SplayJsonRequest(Request.Method.POST, url,
				Map.of("username", "saved01", "password", "abc123"), answers::add, null));
		phone.settle(500);
		assertEquals(2, answers.size());
		assertEquals(0, answers.get(1).optInt("error_code"));
	}

	@Test
	public void aSavedSessionLogsInWithoutTheLoginScreen() throws Exception {
		server.addAccount("saved01", "abc123", null, null);
		// Logging in once through the login screen saves a session for the next code-1 message.
		login("saved01", "abc123");

		// Clearing the log drops the first login's message, so loginMessages().get(0) is the
		// saved-session one.
		ShadowLog.clear();
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
		assertTrue(phone.top() instanceof MainActivity);
		// The login message carries the username between &@& separators.
		assertTrue(loginMessages().get(0).contains("&@&saved01&@&"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("/check_device")));
	}

	@Test
	public void aSavedGuestIsRemindedToBindAndTheBindButtonOpensTheBindScreen() throws Exception {
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
		// No account is added, so the first login uses the guest button, and the second code-1
		// message finds a saved guest session.
		phone.find("btn_guest_login").performClick();
		phone.settle(1500);

		ShadowLog.clear();
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
		// phone.screen() lists views as "[id] text", so this checks that btn_ok shows the
		// bind-account string.
		assertTrue(phone.screen().contains("[btn_ok] " + phone.top().getString(com.valraren.splay.R.string.btn_bind_account)));
		phone.find("btn_ok").performClick();
		phone.settle(1500);
		assertTrue(((FragmentActivity) phone.top()).getSupportFragmentManager()
				.findFragmentById(com.valraren.splay.R.id.container) instanceof RegisterGuestAccountFragment);
		assertTrue(loginMessages().get(0).contains("&@&guest_"));
	}

	@Test
	public void aLockedAccountGetsTheLockedDialogWhoseButtonsOpenTheLoginScreen() throws Exception {
		server.addAccount("locked01", "abc123", null, null);
		login("locked01", "abc123");
		// The lock comes after the session is saved, so the next login meets it on the saved
		// session.
		server.lock("locked01");

		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
		assertEquals("Tài khoản đã bị khóa. Vui lòng liên hệ hỗ trợ",
				((TextView) phone.find("lbl_content")).getText().toString());
		phone.find("btn_cancel").performClick();
		phone.settle(1500);
		assertTrue(phone.top() instanceof AuthenActivity);
		assertTrue(phone.screen().contains("[btn_login]"));
	}

	@Test
	public void changeAccountAndExitLogOutAndShowTheLoginScreen() throws Exception {
		server.addAccount("change01", "abc123", null, null);
		login("change01", "abc123");

		ShadowLog.clear();
		// Code 6 should log a MainLogic.OnMessageLogout line and open AuthenActivity.
		SDKManager.SendUnityMessage(6);
		phone.settle(1500);
		assertTrue(logoutMessages() > 0);
		assertTrue(phone.top() instanceof AuthenActivity);

		type("edt_username", "change01");
		type("edt_password", "abc123");
		phone.find("btn_login").performClick();
		phone.settle(1500);
		ShadowLog.clear();
		SDKManager.invoke("ExitVTCAccount", "");
		phone.settle(1500);
		assertTrue(logoutMessages() > 0);
		assertTrue(phone.top() instanceof AuthenActivity);
	}

	@Test
	public void deleteAccountEndsLoggedOutAndTheAccountNoLongerLogsIn() throws Exception {
		server.addAccount("delete01", "abc123", null, null);
		login("delete01", "abc123");

		SDKManager.SendUnityMessage(18);
		phone.settle(1500);
		type("edt_password", "abc123");
		// btn_next is clicked twice with no settle between the clicks, and the count that follows
		// fixes how many /server/login requests that gives, together with the earlier login.
		phone.find("btn_next").performClick();
		phone.find("btn_next").performClick();
		phone.settle(1500);
		assertEquals(2, server.requests().stream().filter(r -> r.contains("/server/login")).count());
		assertEquals("delete01", ((TextView) phone.find("tv_username")).getText().toString());
		phone.find("btn_finish").performClick();
		phone.settle(1500);
		assertEquals("Xóa tài khoản thành công", ((TextView) phone.find("lbl_content")).getText().toString());
		ShadowLog.clear();
		phone.find("btn_ok").performClick();
		phone.settle(1500);
		assertTrue(logoutMessages() > 0);
		assertTrue(phone.top() instanceof AuthenActivity);

		type("edt_username", "delete01");
		type("edt_password", "abc123");
		phone.find("btn_login").performClick();
		phone.settle(1500);
		assertTrue(phone.screen().contains("Tài khoản không tồn tại"));
	}

	@Test
	public void closingTheLoginScreenWithBackTellsTheGameTheLoginWasCancelled() throws Exception {
		List<String> received = new ArrayList<>();
		// A receiver on LocalBroadcastManager sees only broadcasts sent inside this process, which
		// is where the SDK's cancel action is expected.
		LocalBroadcastManager.getInstance(phone.top()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, new IntentFilter("com.splay.login.cancel"));
		Activity main = phone.top();
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);

		// Robolectric records the login screen started for a result from main, and sending
		// RESULT_CANCELED back is what leaving that screen with back returns.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
		phone.settle(200);
		assertEquals(List.of("com.splay.login.cancel"), received);
	}

	/**
	 * Sends code 1 and submits the credentials, settling after each step so that first the screen
	 * and then the reply arrive.
	 */
	private void login(String username, String password) throws Exception {
		SDKManager.SendUnityMessage(1);
		phone.settle(1500);
		type("edt_username", username);
		type("edt_password", password);
		phone.find("btn_login").performClick();
		phone.settle(1500);
	}

	private void type(String id, String text) {
		((TextView) phone.find(id)).setText(text);
	}

	/**
	 * The SDK's Unity calls are logged under the "Unity" tag, and only the third-party login
	 * callbacks are kept, in the order they were logged.
	 */
	private static List<String> loginMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("UnitySendMessage UI_ThirdLogin.OnMessageVietnam")).collect(Collectors.toList());
	}

	private static long logoutMessages() {
		return ShadowLog.getLogsForTag("Unity").stream()
				.filter(l -> l.msg.startsWith("UnitySendMessage MainLogic.OnMessageLogout")).count();
	}
}
