/*
 * Bridges the Unity game and a third-party game SDK for login, purchase, sharing, invites, rating
 * and analytics events. Most methods call the SDK handle that init() creates, so init() comes
 * first; it also builds the payment dialog and starts a background fetch of the product list into
 * payment. pay() parses that list, or a built-in one, shows the enabled products and buys the
 * chosen one with a time-stamped order ID. Login and logout results arrive on the inner receiver,
 * which stores the user ID that later tracking calls send and forwards results to Unity objects
 * through UnitySendMessage.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alterio.activity.MyDialog;
import com.alterio.activity.PaymentBean;
import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKEnterGameInterface;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.common.inface.SDKRoleInterface;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;
import com.valraren.gamesdk.callback.OnInviteFacebookListener;
import com.valraren.gamesdk.callback.OnPostFacebookListener;
import com.valraren.gamesdk.callback.OnrateappListener;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.core.SplayReceiver;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方渠道sdk登陆和支付回调接口
 */
public class SDKInterfaceImpl implements SDKInterface,
		SDKEnterGameInterface,SDKRoleInterface {

	/**
	 * SDK handle created in sdkInit(); every SDK call in this class goes through it, so it is null
	 * until init() has run.
	 */
	SplayGameSDK sdk;
	/**
	 * Expansion codes handled by expandMessage() and passed on to sdkTracking().
	 */
	public static final int RESOURCE_START_DOWNLOAD = 2001;
	public static final int RESOURCE_END_DOWNLOAD = 2002;
	/** 支付成功和登陆广播注册 */
	public static SplayReceiver vnScoinReceiver;
	//充值的json
	String payment="";
	/**
	 * User ID from the last login success; it stays empty until then, so tracking calls made
	 * earlier send an empty ID.
	 */
	String user_id="";
	/**
	 * Built in init() on SDKManager.currentActivity; pay() shows nothing while it is null.
	 */
	private MyDialog myDialog;
	/**
	 * Set true by fbInvite(); nothing in this class sets it back to false.
	 */
	public static boolean  facebook;

	@Override
	public void init() {
		// Registers the login receiver and creates sdk before anything else, since the rest of the
		// class depends on that handle.
		sdkInit();
		myDialog = new MyDialog(SDKManager.currentActivity);
		String url = AppConfig.getInstance().getPropertie("payurl");
		// A missing property, an empty value or the literal text "null" all fall back to the
		// built-in URL.
		if (url == null || "".equals(url) || "null".equals(url)) {
			url = "https://config.publisher.example/pay/content.json";
		}
		// Copied into a final local because the anonymous Runnable below can only capture
		// effectively final variables.
		final String finalPaymentUrl = url;

		Log.e("unity", "finalPaymentUrl=" + finalPaymentUrl);
		// The fetch runs off the main thread. Until it finishes, or if it fails or its body is not
		// a list of links, payment stays empty and pay() falls back to the built-in list.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String read = readParse(finalPaymentUrl);
					// Parsed only as a check; payment is assigned on the next line only after the
					// body proves to be JSON with a "links" array.
					new JSONObject(read).getJSONArray("links");
					payment = read;
					Log.e("unity", "get  payment  data="+payment);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e("unity", "readParse==" + payment);

			}
		}).start();


	}

	@Override
	public void login() {
		Log.e("unity", "1111111111unity click login");
		doSdkLogin();
	}

	@Override
	@HasNoPayFaceUI
	public void pay(final int payWayId, final Context activity) {
		//如果payment为空，就使用默认值中的json
		if (TextUtils.isEmpty(payment) || payment==null||"".equals(payment)) {
			// The fallback is stored in payment, so later calls reuse it unless the background
			// fetch finishes afterwards and overwrites it.
			payment="{\n" +
					"    \"links\": [\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.001\",\n" +
					"            \"amount\": \"22.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"14 Vàng\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.002\",\n" +
					"            \"amount\": \"109.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"80 Vàng\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.003\",\n" +
					"            \"amount\": \"219.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"160 Vàng\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.004\",\n" +
					"            \"amount\": \"449.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"320 Vàng\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.005\",\n" +
					"            \"amount\": \"699.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"480 Vàng\"\n" +
					"        },\n" +
					"        {\n" +
					"            \"productid\": \"aum.android.006\",\n" +
					"            \"amount\": \"1099.000  VNĐ\",\n" +
					"            \"status\": \"1\",\n" +
					"            \"name\": \"805 Vàng\"\n" +
					"        }\n" +
					"    ]\n" +
					"}";
		}

		try {
			// An entry missing productid, amount or status, or an enabled entry missing name,
			// makes getString throw; the catch below then skips the dialog entirely.
			JSONObject mjson = new JSONObject(payment);
			final List<PaymentBean> list_data = new ArrayList<PaymentBean>();
			JSONArray jsonArray = mjson.getJSONArray("links");
			for (int i = 0; i < jsonArray.length(); i++) {
				Log.e("unity", "json  productid==" + jsonArray.getJSONObject(i).getString("productid"));
				Log.e("unity", "json   amount==" + jsonArray.getJSONObject(i).getString("amount"));
				Log.e("unity", "json   amount==" + jsonArray.getJSONObject(i).getString("status"));
				// Only entries whose status is exactly the string "1" reach the dialog; with
				// statuses "1", "0", "1", the list holds the first and third entries.
				if("1".equals(jsonArray.getJSONObject(i).getString("status"))) {
					Log.e("unity", "启用的数据有==" + jsonArray.getJSONObject(i).getString("productid"));
					list_data.add(new PaymentBean(
							jsonArray.getJSONObject(i).getString("productid"),
							jsonArray.getJSONObject(i).getString("amount"),
							jsonArray.getJSONObject(i).getString("status"),
							jsonArray.getJSONObject(i).getString("name")
					));
				}
				
			}

			if (myDialog != null) {
				myDialog.showPayDialog(list_data, new MyDialog.OnValueGetLinstener() {
					@Override
					public void sendValue(int index) {

						// index refers to list_data, the filtered list, not the raw links array:
						// in the example above, index 1 buys the third entry.
						doSdkPay(list_data.get(index).getProductid());
					}

					@Override
					public void cancel(Object msg) {
					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 对接SDK统计sdk。传入角色等级
	 */
	@Override
	public void upgradeRoleSuccess(int roleLevel) {
		showLog("upgradeRoleSuccess:" + roleLevel);
		/** 公测  调用角色升级到某一等级时更新上报*/
		AnalysisRoleLevel("" + roleLevel);
	}

	@Override
	public void changeAccount() {
		doSdkLogOut();
	}

	@Override
	public void enterGame() {

	}

	@Override
	public void logout() {

	}


	@Override
	public void facebookInviter(Bundle data) {
		fbInvite(data);
	}

	/**
	 * 对接SDK统计sdk。传入角色ID
	 */
	@Override
	public void createRoleSuccess(String roleStringId) {

		// Both events send user_id, which is empty if no login success has arrived yet.
		sdk.trackEvent(SDKManager.currentActivity, "vtc_complete_create_role");
		sdk.trackFirstCompleteLevel(SDKManager.currentActivity, user_id ,true);

	}

	/**
	 * 拓展消息接口。
	 * 3: 账号设置，7: 分享，2001 开始下载，2002 下载完毕。
	 * 
	 * @param code 信息码。
	 */
	@Override
	public void expandMessage(int code) {
		showLog("expandMessage ==code :" + code);

		// INVITEFRIENDS and USERCENTER come from SDKInterface; the invite-friends code triggers a
		// post through share(), not fbInvite().
		switch (code) {
		case INVITEFRIENDS:
			share();
			break;
		case USERCENTER:
			accountSetting();
			break;
		case RESOURCE_START_DOWNLOAD:
			sdkTracking(RESOURCE_START_DOWNLOAD);
			break;
		case RESOURCE_END_DOWNLOAD:
			sdkTracking(RESOURCE_END_DOWNLOAD);
			break;
		default:
			break;
		}
	}


	private void sdkTracking(int type){
		showLog("sdkTracking " + type);
		
		// Only the start code sends an event; the end code is logged and nothing else.
		if(type == RESOURCE_START_DOWNLOAD){
			
			showLog("logStartUpdateResourceEvent ");
			sdk.trackEvent(SDKManager.currentActivity, "vtc_complete_first_update");
		}else if(type == RESOURCE_END_DOWNLOAD){
		
			showLog("logCompletedUpdateResourceEvent  ");

		}
	}
	private void sdkInit() {
		showLog("sdkInit");

		// The receiver is an inner class, so it reaches this instance's sdk and user_id; the
		// instance is kept in a static field.
		vnScoinReceiver = new VNScoinReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.splay.login.success");
		intentFilter.addAction("com.splay.login.error");
		intentFilter.addAction("com.splay.logout.success");
		intentFilter.addAction("com.splay.login.cancel");
		intentFilter.addAction("com.splay.logout.error");
		intentFilter.addAction("com.splay.purchase.finished");

		// Registered with the local broadcast manager, so it receives only broadcasts sent through
		// that manager inside this app, for the six actions above.
		LocalBroadcastManager.getInstance(UnityPlayer.currentActivity).registerReceiver(vnScoinReceiver, intentFilter);
		String apiKey = ConstantUtil.getStringValue("apiKey");
		String sandboxApiKey = ConstantUtil.getStringValue("sandboxApiKey");
		sdk = SplayGameSDK.init(
				UnityPlayer.currentActivity,
				apiKey,
				sandboxApiKey
		);

		Log.i("error", "sdk  init");
	}


	/**
	 * 处理登陆,调用sdk进行登陆
	 */
	protected void doSdkLogin() {
		Log.e("unity", "2222222enter sdk-login");
		Log.e("unity", "3333333333333do  sdk  login");
		Log.i("error", "doSdkLogin-showLoginForm");
		// Nothing is returned here; login results are handled by the receiver registered in
		// sdkInit().
		sdk.showLoginForm();
	}



	private void doSdkPay(String productId) {
		Log.e("error", "pay");
		// Pattern gives a four-digit year, month, day, hour, minute and second, then milliseconds
		// padded to at least two digits, so 5 ms gives "05" and 123 ms gives "123".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
		String time = formatter.format(new Date(System.currentTimeMillis()));
		// The order ID is SDKManager.paymentString, an underscore and the timestamp, e.g.
		// paymentString "p1" at 5 ms past a second gives "p1_" followed by 14 date-time digits and
		// "05".
		String orderId = SDKManager.paymentString + "_" + time;

		Log.e("unity", "SDKManager.paymentString"+SDKManager.paymentString);
		Log.e("unity-pay", "before    productid="+productId+"    and orderid="+orderId);
		sdk.buyInAppItem(productId,orderId);
		Log.e("unity-pay", "after     productid="+productId+"    and orderid="+orderId);

	}
	private void doSdkLogOut() {
		// Shared by changeAccount() and ExitVTCAccount().
		sdk.logout(true);
	}

	private void fbInvite(final Bundle data) {
		final Activity mContext = UnityPlayer.currentActivity;
		// Set before the invite starts and left set whatever the outcome.
		facebook = true;
		sdk.inviteFacebook(mContext, new OnInviteFacebookListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(String inviteId, int numberRecipent) {
				String mData = "";
				// Unity is told only when the invite ID is non-empty and at least ten recipients
				// were invited; with 9 recipients nothing happens, not even the toast.
				if (inviteId != null && !"".equals(inviteId)
						&& numberRecipent >= 10) {
					// Without a Bundle the Unity message carries an empty string; with a Bundle
					// lacking the key, getString returns null.
					if (data != null)
						mData = data.getString("DDL_CHANGJING");
					Toast.makeText(
							mContext,
							"Invite Id " + inviteId
									+ " number of recipents " + numberRecipent,
							Toast.LENGTH_SHORT).show();
					UnityPlayer.UnitySendMessage("MainLogic", "OnShareSuc",
							mData);
				}

			}

			@SuppressLint("ShowToast")
			@Override
			public void onError(String message) {
				Toast.makeText(mContext, "Error" + message,
						Toast.LENGTH_SHORT).show();

			}
		});

	}



	private void accountSetting() {

		sdk.getAvatarLink();
	}

	private void share() {

		final Context mContext = UnityPlayer.currentActivity;
		OnPostFacebookListener postFacebookListener = new OnPostFacebookListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onSuccess(String postId) {
				Toast.makeText(mContext, "PostId " + postId,
						Toast.LENGTH_SHORT).show();

			}

			@SuppressLint("ShowToast")
			@Override
			public void onError(String message) {
				Toast.makeText(mContext, "ERROR " + message,
						Toast.LENGTH_SHORT).show();

			}
		};
		// Share post
		String CAPTION = "http://game.example/";
		// Posts a fixed link; both outcomes only show a toast, and Unity is not notified.
		sdk.postFacebook(CAPTION, mContext, postFacebookListener);
	}

	private void reSetServeriniAboutPhptoWall() {
		showLog("reSetServeriniAboutPhptoWall");

		AutoUpdate.SaveLocalServerIni();
	}

	/***********************************************************************************
	 * 从u3d调起来的sdk接口，统一标明CalledByU3D。
	 ***********************************************************************************/

	@CalledByU3D
	public void ThirdOpenNapVang(String url) {
		// The three URL entry points differ only in their log text and open the given URL the same
		// way.
		showLog("ThirdOpenNapVang=" + url);
		openUrl(url);
	}

	@CalledByU3D
	public void ThirdOpenFanPage(String url) {
		showLog("ThirdOpenFanPage=" + url);
		openUrl(url);
	}

	@CalledByU3D
	public void ThirdOpenGroup(String url) {
		showLog("ThirdOpenGroup=" + url);
		openUrl(url);
	}

	/**
	 * 渠道功能: 退出渠道账号
	 */
	@CalledByU3D
	public void ExitVTCAccount(String msg) {
		showLog("ExitVTCAccount" + msg);
		doSdkLogOut();
	}

	@CalledByU3D
	public void AnalysisCreateRoleSuccess(String roleId) {
		showLog("AnalysisCreateRoleSuccess ==roleId:" + roleId);
	}

	@CalledByU3D
	public void AnalysisEndTutorial(String roleId) {
		showLog("AnalysisEndTutorial ==roleId:" + roleId);
	}

	@CalledByU3D
	public void AnalysisRoleLevel(String role_level) {
		showLog("AnalysisRoleLevel ==level:[" + role_level + "]");

		// Empty text, null or the text "null" are skipped; any other non-numeric text makes
		// parseInt throw NumberFormatException out of this method.
		if ((!TextUtils.isEmpty(role_level) && !"null".equals(role_level))
				&& !(role_level == null)) {
			int level = Integer.parseInt(role_level);

			// The thresholds add up: level 7 sends first-complete-level and complete-tutorial,
			// level 10 or more sends all three, and each call repeats them.
			Log.e("unity", "role_level==[" + level + "]");
			/*** 统计sdk 监控角色等级*/
			if (level >= 2) {
				sdk.trackFirstCompleteLevel(SDKManager.currentActivity, user_id ,true);
			}
			if (level >= 6) {
				sdk.trackCompleteTutorial(SDKManager.currentActivity, user_id ,true);
			}
			if (level >= 10) {
				sdk.trackCompleteOverTutorial(SDKManager.currentActivity, user_id ,true);
			}

		}
	}

	private void openUrl(String url) {
		try {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// Any exception, e.g. ActivityNotFoundException when no app can view the URL, is
			// caught and only printed.
			UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLog(String log) {
		Log.d("Unity", "====" + log);
		
		
	}
	/**
	 * Returns the body of a GET as UTF-8 text with each line followed by "\n", e.g. lines "a" and
	 * "b" give "a\nb\n"; non-200 responses and exceptions caught inside both yield "".
	 */
	public static String readParse(String urlPath) throws Exception{
		String result="";
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			URL url =new URL(urlPath);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				StringBuffer buffer = new StringBuffer();
				String line ="";
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
				while ((line = reader.readLine()) !=null){
					buffer.append(line);
					buffer.append("\n");
				}
				result =buffer.toString();
				System.out.println(result);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed before the connection is disconnected; a close failure is
			// printed and does not stop the disconnect.
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
		}
		return result;
		
	}
	/**
	 * Callbacks for the broadcast actions registered in sdkInit(); only login success and logout
	 * success act.
	 */
	public class VNScoinReceiver extends SplayReceiver {
		final Activity mContext = UnityPlayer.currentActivity;

		@Override
		public void onLoginSuccess(SplaySession userInfo) {
			Log.e("unity", "login-message77777777777");
			sdk.trackEvent(SDKManager.currentActivity, "vtc_complete_load_sdk");
			// Stored before the message is built, so tracking calls after this point send the
			// logged-in ID.
			user_id = userInfo.userId;

			// 用户ID、用户名、token、包名和签名
			String message = user_id + "&@&"
					+  userInfo.userName
					+ "&@&" + userInfo.accessToken + "&@&"
					+ "com.alterio.lovedance.auditionmobile" + "#&#"
					+ "02:E6:D8:DE:4C:FB:FE:3B:6E:53:1F:E8:5C:28:41:68";

			Log.e("unity", "login-message" + user_id);
			// Sent to the Unity object UI_ThirdLogin: with user ID "42", name "n" and token "t",
			// the text is "42&@&n&@&t&@&", then the package name, "#&#" and the signature.
			UnityPlayer.UnitySendMessage("UI_ThirdLogin",
					"OnMessageVietnam", message);
		}

		@Override
		public void onLoginCancel() {
		}

		@Override
		public void onLoginError(String message) {

		}

		@Override
		public void onPurchaseFinished(String purchaseType, SplayTransResult result) {

		}

		@Override
		public void onLogoutSuccess() {
			UnityPlayer
					.UnitySendMessage("MainLogic", "OnMessageLogout", "");

		}

		@Override
		public void onLogoutError(String message) {

		}

	}

	/**
	 *显示游戏内部按钮
	 */
	@Override
	public void  ShowButtonInGame(){
		showLog("ShowButtonInGame=");
		Log.e("unity", "SDKInterfaceImpl  ShowButtonInGame==");
		sdk.showIngameButtonActivity();
	}

	/**
	 *删除用户
	 */
	@Override
	public void deleteUser() {
		showLog("deleteUser=");
		Log.e("unity", "SDKInterfaceImpl  deleteUser==");
		sdk.deleteUser();
	}

	/**
	 *给游戏评分
	 */
	@Override
	public void rateApp() {
		showLog("rateApp=");
		Log.e("unity", "SDKInterfaceImpl  rateApp==");
		// On success, shows the SDK's message and notifies PT_ThirdNoticer; on error, only shows a
		// toast.
		sdk.rateApp(SDKManager.currentActivity, new OnrateappListener() {
			@Override
			public void onSuccess(String successMsg) {
				Toast.makeText(SDKManager.currentActivity, successMsg, Toast.LENGTH_SHORT).show();
				UnityPlayer
						.UnitySendMessage("PT_ThirdNoticer", "OnVoteAppSuc", "" );
			}

			@Override
			public void onError(String errorMsg) {
				Toast.makeText(SDKManager.currentActivity, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
