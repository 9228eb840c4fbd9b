/*
 * Drives the bridge the way the game does. Every test boots the app in game(), which waits until
 * MainActivity is on top, is SDKManager.currentActivity and hosts a UnityPlayer as its content's
 * first child. The test then calls SDKManager's static invoke, SendUnityMessage and sendMessage
 * entry points, or the instance held in its private sdkManager field. Results are read from the
 * intents the activity started, from toasts, the clipboard and screen text, from the Unity log
 * lines that gameGot gathers, and from the tracking requests StandInServer recorded. SDKManager's
 * static fields and the AppConfig properties are shared state that tests set directly before
 * triggering a call.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.activity.CameraActivity;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.utils.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.stream.Collectors;

import standin.Phone;
import standin.StandInServer;

/** The game's calls into the bridge (SDKManager) and what the game or the player gets. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Set by game(), so it can only be used after game() has run; tests use it to wait and to read
	 * the screen.
	 */
	private Phone phone;

	/** Taps the app icon and waits until the game is shown: from then on the game calls the bridge. */
	private Activity game() throws Exception {
		// A new install: the storage folder is chosen again (an earlier test's is gone).
		ReflectionHelpers.setStaticField(AutoUpdate.class, "resPath", null);
		phone = new Phone().launch();
		// Polls in 200 ms steps with no upper bound, so a launch that never reaches the game hangs
		// rather than fails. All three conditions must hold at once. In particular,
		// SDKManager.currentActivity must be the very activity on top, the one whose shadow the
		// tests read started intents from.
		do {
			phone.settle(200);
		} while (!(phone.top() instanceof MainActivity) || SDKManager.currentActivity != phone.top()
				|| !(((ViewGroup) phone.top().findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer));
		return phone.top();
	}

	/**
	 * Keeps only the Unity-tagged log messages that start with UnitySendMessage and joins them
	 * with newlines, so a test can use contains to check whether a callback such as OnVoteAppSuc
	 * reached the game.
	 */
	private static String gameGot() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("UnitySendMessage ")).collect(Collectors.joining("\n"));
	}

	/**
	 * Runs the tasks already queued on the main looper, so work that bridge calls posted has
	 * finished before the assertions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the recorded requests to /ads/v1/log whose body holds the event name in double
	 * quotes. The quotes stop a longer event name that merely contains this one from being
	 * counted.
	 */
	private static long tracked(String event) throws Exception {
		return StandInServer.start(null).requests().stream()
				.filter(r -> r.contains("/ads/v1/log") && r.contains("\"" + event + "\"")).count();
	}

	/** The bridge object, as the game reaches its instance methods. */
	private static SDKManager bridge() throws Exception {
		// The field is private and static, so it is read by reflection with a null receiver;
		// getNetworkType, getMD5 and the other instance methods are called on the result.
		Field f = SDKManager.class.getDeclaredField("sdkManager");
		f.setAccessible(true);
		return (SDKManager) f.get(null);
	}

	@Test
	public void invokeReachesTheOverloadWithThatManyArguments() throws Exception {
		Activity main = game();
		// One call passes three arguments after the name and the other passes seven. invoke picks
		// the overload by that count, so only the seven-argument call's intent carries size extras
		// such as bigWidth.
		SDKManager.invoke("captureTexture", (byte) 2, "r1", "/photos/");
		SDKManager.invoke("captureTexture", (byte) 1, "r2", "/photos/", 400, 400, 100, 100);
		idle();

		// getNextStartedActivity hands back the newest start first: the r2 call comes out before
		// the r1 call, the reverse of the order they were invoked in.
		Intent seven = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), seven.getComponent().getClassName());
		assertEquals("r2", seven.getStringExtra("roleId"));
		// 400 is the fourth argument of the seven and arrives as the bigWidth extra.
		assertEquals(400, seven.getIntExtra("bigWidth", 0));
		Intent three = shadowOf(main).getNextStartedActivity();
		assertEquals("r1", three.getStringExtra("roleId"));
		assertFalse(three.hasExtra("bigWidth"));
	}

	@Test
	public void aLoginTipIsShownBeforeTheLoginScreen() throws Exception {
		game();
		// The AppConfig properties are replaced by a set holding only tmsg, so the tip text is
		// known. isUI_World is set to false so the test can see the login flow flip it.
		Properties config = new Properties();
		config.setProperty("tmsg", "Máy chủ bảo trì lúc 2 giờ");
		AppConfig.getInstance().setProperties(config);
		SDKManager.isUI_World = false;

		// Message 1 shows the tip dialog first. isUI_World stays false while the dialog is up;
		// after its button is pressed, AuthenActivity is on top and the flag is true.
		SDKManager.SendUnityMessage(1);
		phone.settle(300);
		assertTrue(phone.screen().contains("[l5_login_dialog_textview] Máy chủ bảo trì lúc 2 giờ"));
		assertFalse(SDKManager.isUI_World);
		phone.find("l5_login_dialog_button").performClick();
		phone.settle(500);
		assertTrue(phone.top() instanceof AuthenActivity);
		assertTrue(SDKManager.isUI_World);
	}

	@Test
	public void playerInfoAndRoleProgressReachTheTracking() throws Exception {
		Activity main = game();
		// A full user object. serverid "2" becomes the int 2, while paymentstring and viplevel are
		// kept as strings. accountid 5000000001 is above Integer.MAX_VALUE and is stored as a long
		// under "account" in the "accountid" preferences.
		SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"5000000001\",\"username\":\"an\",\"roleid\":\"r77\","
				+ "\"serverid\":\"2\",\"servername\":\"Máy chủ 2\",\"rolename\":\"An\",\"rolelevel\":\"3\",\"pid\":9,"
				+ "\"paymentstring\":\"p2_r77\",\"money\":\"10\",\"group\":\"g\",\"viplevel\":\"1\",\"createtime\":\"0\"}}");
		idle();
		assertEquals("p2_r77", SDKManager.paymentString);
		assertEquals(2, SDKManager.serverid);
		assertEquals("1", SDKManager.vipLevel);
		// createtime "0" is not kept as sent; the assertion only pins its length at ten
		// characters.
		assertEquals(10, SDKManager.createtime.length());
		assertEquals(5000000001L, main.getSharedPreferences("accountid", 0).getLong("account", 0));

		// No "group": what came before it is taken, the rest keeps the last player's values.
		SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"5002\",\"username\":\"binh\",\"roleid\":\"r78\","
				+ "\"serverid\":\"\",\"servername\":\"s\",\"rolename\":\"B\",\"rolelevel\":\"1\",\"pid\":1,"
				+ "\"paymentstring\":\"p0_r78\",\"money\":\"0\",\"viplevel\":\"4\"}}");
		idle();
		assertEquals("p0_r78", SDKManager.paymentString);
		// serverid "" reads as 0, while viplevel "4" comes after the missing group and is not
		// taken, so vipLevel keeps the first player's "1".
		assertEquals(0, SDKManager.serverid);
		assertEquals("1", SDKManager.vipLevel);

		// After createRoleSuccess and upgradeRoleLevel with "10", vtc_complete_create_role is
		// tracked once. The three level and tutorial flags are then all false; each is read with a
		// default of true, so a flag that was never written would fail.
		SDKManager.invoke("createRoleSuccess", "r78");
		SDKManager.invoke("upgradeRoleLevel", "10");
		phone.settle(1500);
		assertEquals(1, tracked("vtc_complete_create_role"));
		assertFalse(SharedPrefHelper.INSTANCE.readBoolean(main, "FIRST_COMPLETE_LEVEL", true));
		assertFalse(SharedPrefHelper.INSTANCE.readBoolean(main, "COMPLETE_TUTORIAL", true));
		assertFalse(SharedPrefHelper.INSTANCE.readBoolean(main, "COMPLETE_OVER_TUTORIAL", true));
	}

	@Test
	public void deviceQueriesClipboardLinksAndToasts() throws Exception {
		BaseActivity main = (BaseActivity) game();
		// clipboardText puts its argument on the system clipboard, and each Third* call starts an
		// ACTION_VIEW intent for its URL.
		SDKManager.invoke("clipboardText", "MA-QUA-123");
		SDKManager.invoke("ThirdOpenFanPage", "https://fanpage.example/au");
		SDKManager.invoke("ThirdOpenNapVang", "https://pay.example/nap");
		SDKManager.invoke("ThirdOpenGroup", "https://group.example/au");
		main.showToast("Đã sao chép");
		idle();

		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("MA-QUA-123", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// The URLs are listed in reverse call order because started intents come back newest
		// first.
		for (String url : new String[] {"https://group.example/au", "https://pay.example/nap",
				"https://fanpage.example/au"}) {
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertEquals("Đã sao chép", ShadowToast.getTextOfLatestToast());

		SDKManager bridge = bridge();
		// The active network is replaced by a connected Wi-Fi NetworkInfo. mTypeName is written by
		// reflection so that its type name is "WIFI", the value getNetworkType is expected to
		// return.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		assertEquals("WIFI", bridge.getNetworkType());
		// The expected value is the well-known MD5 digest of "abc", so getMD5 must return the
		// digest as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", bridge.getMD5("abc"));
		// Only checks that the reported free memory parses as a positive long.
		assertTrue(Long.parseLong(bridge.getCurrentAvailableMemorySize()) > 0);
		// The config is replaced after start-up, so getResDownloadUrl must read AppConfig when it
		// is called to return the new value.
		Properties config = new Properties();
		config.setProperty("resdownurl", "http://res.example/au/");
		AppConfig.getInstance().setProperties(config);
		assertEquals("http://res.example/au/", bridge.getResDownloadUrl());
	}

	@Test
	public void rateAppFailsWithoutThePlayStore() throws Exception {
		game();
		// Message 20 starts the review flow. Without the ReviewManagerFactory replacement that
		// RateAppTest installs, the flow ends in the failure toast and OnVoteAppSuc never reaches
		// the game.
		SDKManager.SendUnityMessage(20);
		phone.settle(500);
		assertEquals("rateApp failed", ShadowToast.getTextOfLatestToast());
		assertFalse(gameGot().contains("OnVoteAppSuc"));
	}

	@Test
	public void facebookInviteAndShareResultsReachTheirListeners() throws Exception {
		Activity main = game();
		// A message with what 201 and DDL_CHANGJING in its data is sent through sendMessage; the
		// bridge answers by starting FacebookActivity for login.
		Message invite = Message.obtain();
		invite.what = 201;
		Bundle data = new Bundle();
		data.putString("DDL_CHANGJING", "wedding");
		invite.setData(data);
		SDKManager.sendMessage(invite);
		idle();

		// Facebook's screens, closed by the player: each hands back its cancel result.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
		// Closing the login screen returns RESULT_CANCELED with no data, which leads to the
		// "ErrorLogin cancel" toast.
		shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("ErrorLogin cancel", ShadowToast.getTextOfLatestToast());

		// Message 7 starts a share. Its cancel result must carry a
		// FacebookOperationCanceledException inside a protocol result intent, built by
		// NativeProtocol from the share's own request intent.
		SDKManager.SendUnityMessage(7);
		idle();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
		shadowOf(main).receiveResult(share, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(
				share, null, new FacebookOperationCanceledException()));
		idle();
		assertEquals("ERROR Post cancel", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountSettingsAndDownloadTracking() throws Exception {
		game();
		// Message 3 is sent first and its effect is not asserted. Message 2002 alone leaves
		// vtc_complete_first_update at zero; only after 2001 does the count become 1.
		SDKManager.SendUnityMessage(3);
		SDKManager.SendUnityMessage(2002);
		phone.settle(1000);
		assertEquals(0, tracked("vtc_complete_first_update"));
		SDKManager.SendUnityMessage(2001);
		phone.settle(1000);
		assertEquals(1, tracked("vtc_complete_first_update"));
	}
}
