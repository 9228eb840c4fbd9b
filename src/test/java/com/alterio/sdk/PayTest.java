/*
 * Checks the in-game payment list and what a purchase leads to. Every test launches the app
 * through Phone and opens the list with SendUnityMessage(2); it reads the rows as product ids from
 * the listview's PaymentBean adapter and may tap one. Logged-in tests first register an account
 * with the server and log in through AuthenActivity. Outcomes come from the started AuthenActivity
 * intent, the com.splay.purchase.finished broadcasts caught by listen, the requests StandInServer
 * recorded, and PlayStore. PlayStore answers the billing binding and records which purchase tokens
 * were consumed.
 */
package com.alterio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alterio.activity.PaymentBean;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.android.billingclient.api.ProxyBillingActivity;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.core.SplayReceiver;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import standin.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Expected purchase type of the finished broadcast when billing set-up fails; the result sent
	 * with it is null.
	 */
	private static final String UNAVAILABLE = "Problem setting up in-app billing:";

	@Test
	public void payCodeOffersTheProductsOnSaleOnly() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);

		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		// Three ids, against the six rows other tests see when the full list is shown, so only the
		// products on sale are offered.
		assertEquals("[aum.android.001, aum.android.002, aum.android.003]", rows(phone).toString());
		phone.find("img_close").performClick();
	}

	@Test
	public void aPaymentListThatIsNotJsonLeavesTheBuiltInOne() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);
		// payurl is pointed at a body that is not JSON, and SDKManager.init is run again so the
		// list is fetched again; the key is then removed. Six rows afterwards show that the bad
		// answer left the built-in list in place.
		Properties config = ReflectionHelpers.getField(AppConfig.getInstance(), "pro");
		config.setProperty("payurl", "http://127.0.0.1:8780/update/version.xml");
		SDKManager.init(SDKInterfaceImpl.class);
		phone.settle(2000);
		config.remove("payurl");

		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		assertEquals(6, rows(phone).size());
		phone.find("img_close").performClick();
	}

	@Test
	public void aTapBuysTheRowsProductFromTheListShownNow() throws Exception {
		Phone phone = loggedIn("dancer0");
		// paymentstring S1R9 sets the prefix of the order id asserted below.
		SDKManager.invoke("setUserInfo", "{\"user\":{\"accountid\":\"7\",\"username\":\"an\",\"roleid\":\"9\",\"serverid\":\"1\","
				+ "\"servername\":\"S1\",\"rolename\":\"An\",\"rolelevel\":\"3\",\"pid\":1,\"paymentstring\":\"S1R9\","
				+ "\"money\":\"0\",\"group\":\"0\",\"viplevel\":\"0\",\"createtime\":\"1700000000\"}}");
		phone.settle(100);
		SDKInterfaceImpl sdk = (SDKInterfaceImpl) SDKManager.getSDKInterface();
		// sdk.payment is emptied for one opening and then restored. Empty, it gives all six rows;
		// the served value gives three. So the list is rebuilt from the current value each time it
		// opens.
		String served = sdk.payment;
		sdk.payment = "";
		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		assertEquals(6, rows(phone).size());
		phone.find("img_close").performClick();
		sdk.payment = served;

		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		assertEquals(3, rows(phone).size());
		// Row 2 of the three is aum.android.003. The purchase goes to AuthenActivity's
		// frag_payment fragment with an order id made of the payment string, an underscore and 16
		// or 17 digits.
		tapRow(phone, 2);
		// Peeks at the application's started intents, so the start is checked without removing it.
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(AuthenActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("frag_payment", buy.getStringExtra("fragment_name"));
		assertEquals("aum.android.003", buy.getStringExtra("product_id"));
		assertTrue(buy.getStringExtra("order_id").matches("S1R9_\\d{16,17}"));
	}

	@Test
	public void aGuestIsAskedToLinkTheAccountFirst() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);
		// After a guest login through the login screen, tapping any row leaves MainActivity on top
		// and shows the link-account dialog instead of starting a purchase.
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		phone.find("btn_guest_login").performClick();
		phone.settle(1500);

		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		tapRow(phone, 0);
		phone.settle(500);
		assertTrue(phone.top() instanceof com.alterio.activity.MainActivity);
		assertTrue(phone.screen().contains("[btn_ok] Link account"));
		phone.find("btn_guest_login").performClick();
	}

	@Test
	public void withoutPlayBillingAnAccountsPurchaseEndsUnpaid() throws Exception {
		Phone phone = loggedIn("dancer1");
		// Registered before the tap so the finished broadcast cannot be missed.
		List<Object[]> finished = listen();

		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		tapRow(phone, 0);
		// With no billing service to bind, exactly one broadcast arrives, carrying UNAVAILABLE and
		// a null result. A failure toast is shown and no from_inapp request ever reaches the
		// server.
		phone.settle(1500);

		assertTrue(phone.top() instanceof com.alterio.activity.MainActivity);
		assertEquals(1, finished.size());
		assertEquals(UNAVAILABLE, finished.get(0)[0]);
		assertNull(finished.get(0)[1]);
		assertEquals("Nạp tiền không thành công, vui lòng thử lại.", ShadowToast.getTextOfLatestToast());
		assertTrue(String.join("\n", server().requests()).indexOf("from_inapp") < 0);
	}

	@Test
	public void aPaidAnswerIsConsumedCreditedAndReported() throws Exception {
		Phone phone = loggedIn("dancer2");
		// Created before the purchase starts, so the billing binding it registers is in place when
		// the billing client connects.
		PlayStore store = new PlayStore();
		List<Object[]> finished = listen();
		buyFirstProduct(phone);

		// The paid result carries token tok-1, which PlayStore records once when it is passed to a
		// billing call. The server gets the product lookup and the from_inapp report, whose
		// verification_info is package, product and token joined by "|" and URL-encoded as %7C.
		store.answerPaid(phone);
		assertEquals("[tok-1]", store.consumed.toString());
		String log = String.join("\n", server().requests());
		assertTrue(log.contains("get_inapp_product.aspx"));
		assertTrue(log.contains("from_inapp.aspx"));
		assertTrue(log.contains("verification_info=com.valraren.aumobilevtc%7Caum.android.001%7Ctok-1"));
		AlertDialog dialog = (AlertDialog) phone.dialog();
		assertEquals("Giao dịch qua Google Play thành công.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Nothing is broadcast while the success dialog is up. The "success" broadcast, with the
		// Play orderId GPA.1-2-3 as its transaction id and amount 22000, follows only a press of
		// the positive button.
		assertTrue(finished.isEmpty());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle(300);
		assertEquals("success", finished.get(0)[0]);
		SplayTransResult result = (SplayTransResult) finished.get(0)[1];
		assertEquals("GPA.1-2-3", result.getTransactionId());
		assertEquals("22000", result.getAmount());
		assertTrue(phone.top() instanceof com.alterio.activity.MainActivity);
	}

	@Test
	public void whenThePaidPurchaseCannotBeLoggedTheGameIsTold() throws Exception {
		Phone phone = loggedIn("dancer3");
		PlayStore store = new PlayStore();
		List<Object[]> finished = listen();
		buyFirstProduct(phone);

		// Stopping the server after the buy screen opens makes the report fail. The token is still
		// consumed, and the game gets a single log_iap_error broadcast.
		StandInServer.stop();
		store.answerPaid(phone);
		assertEquals("[tok-1]", store.consumed.toString());
		assertEquals(1, finished.size());
		assertEquals("log_iap_error", finished.get(0)[0]);
		assertTrue(phone.top() instanceof com.alterio.activity.MainActivity);
	}

	// ------------------------------------------------------------------------------------------

	private static StandInServer server() throws Exception {
		return StandInServer.start(null);
	}

	/** Registers the account on the stand-in server and logs in through the login screen. */
	private static Phone loggedIn(String username) throws Exception {
		// The server is reset after launch and before settling. The account is then registered
		// over HTTPS, and any answer other than 200 stops the test there.
		Phone phone = new Phone().launch();
		server().reset();
		phone.settle(4000);
		HttpsURLConnection c = (HttpsURLConnection) new URL(
				"https://gateway.example/accountapiv4/server/register").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + username + "&password=secret123").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// Opens the login screen, enters the same credentials and logs in; MainActivity must be
		// back on top afterwards.
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		((TextView) phone.find("edt_username")).setText(username);
		((TextView) phone.find("edt_password")).setText("secret123");
		phone.find("btn_login").performClick();
		phone.settle(1500);
		assertTrue(phone.top() instanceof com.alterio.activity.MainActivity);
		return phone;
	}

	/** What the game's kind of receiver gets from com.splay.purchase.finished: {type, result}. */
	private static List<Object[]> listen() {
		// Registers on the application's LocalBroadcastManager, so only local broadcasts with that
		// action are seen. Only onPurchaseFinished records anything, appending {type, result} in
		// arrival order.
		List<Object[]> finished = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new SplayReceiver() {
			@Override public void onPurchaseFinished(String purchaseType, SplayTransResult result) {
				finished.add(new Object[]{purchaseType, result});
			}
			@Override public void onLoginSuccess(SplaySession userInfo) { }
			@Override public void onLoginCancel() { }
			@Override public void onLoginError(String message) { }
			@Override public void onLogoutSuccess() { }
			@Override public void onLogoutError(String message) { }
		}, new IntentFilter("com.splay.purchase.finished"));
		return finished;
	}

	/**
	 * Walks every adapter item in list order, not only the laid-out child views.
	 */
	private static List<String> rows(Phone phone) {
		ListView list = (ListView) phone.find("listview");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((PaymentBean) list.getAdapter().getItem(i)).getProductid());
		}
		return ids;
	}

	private static void tapRow(Phone phone, int row) {
		ListView list = (ListView) phone.find("listview");
		// Passes the child view at that index, with the index as both position and id; a row
		// outside the laid-out children gives a null view.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private static void buyFirstProduct(Phone phone) throws Exception {
		SDKManager.SendUnityMessage(2);
		phone.settle(300);
		tapRow(phone, 0);
		phone.settle(2000);
		// The billing library's ProxyBillingActivity being on top after 2000 ms means billing
		// connected and the buy intent was launched.
		assertTrue(phone.top() instanceof ProxyBillingActivity);
	}

	/**
	 * Test code only: the Play Store's billing service as seen through the binding (Robolectric's
	 * package manager and bindService), answering every call with OK, the product's details and a
	 * buy intent; its purchase screen answers paid through the library's own ProxyBillingActivity.
	 */
	private static final class PlayStore {
		/**
		 * Tokens seen in any call's string arguments, in call order; a token passed twice is
		 * listed twice.
		 */
		final List<String> consumed = new ArrayList<>();

		/**
		 * Makes the billing BIND intent resolve in Robolectric's package manager. bindService is
		 * then given a Binder whose local interface is a dynamic proxy of the interface class
		 * loaded by name. Because attachInterface registers the proxy under that descriptor,
		 * queryLocalInterface on the binder returns the proxy, and its methods run in answer.
		 */
		PlayStore() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = play.getPackageName();
			info.serviceInfo.name = play.getClassName();
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(play.getPackageName()), info);
			Binder binder = new Binder();
			Class<?> service = Class.forName("com.google.android.gms.internal.play_billing.zze");
			IInterface calls = (IInterface) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
					(proxy, method, args) -> answer(binder, method, args));
			binder.attachInterface(calls, "com.android.vending.billing.IInAppBillingService");
			shadowOf(app).setComponentNameAndServiceForBindService(play, binder);
		}

		/**
		 * asBinder returns the binder, so proxy and binder point at each other. For any other
		 * method, string arguments starting with tok- are recorded, int results are 0, Bundle
		 * results carry RESPONSE_CODE 0, one product's details and a buy PendingIntent, and all
		 * other return types get null.
		 */
		private Object answer(Binder binder, Method method, Object[] args) {
			if (method.getName().equals("asBinder")) {
				return binder;
			}
			for (Object arg : args) {
				if (arg instanceof String && ((String) arg).startsWith("tok-")) {
					consumed.add((String) arg);
				}
			}
			if (method.getReturnType() == int.class) {
				return 0;
			}
			if (method.getReturnType() != Bundle.class) {
				return null;
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			ArrayList<String> details = new ArrayList<>();
			details.add("{\"productId\":\"aum.android.001\",\"type\":\"inapp\",\"title\":\"14 Vàng\",\"name\":\"14 Vàng\","
					+ "\"description\":\"\",\"skuDetailsToken\":\"details-1\",\"oneTimePurchaseOfferDetails\":"
					+ "{\"priceAmountMicros\":22000000000,\"priceCurrencyCode\":\"VND\",\"formattedPrice\":\"22.000 ₫\"}}");
			answer.putStringArrayList("DETAILS_LIST", details);
			answer.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE"), android.app.PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		/** The purchase screen closes with the purchase paid. */
		void answerPaid(Phone phone) throws Exception {
			// Sends the extras a purchase result carries: response code 0, purchase JSON with
			// state 0 and token tok-1, and a signature. onActivityResult is protected, so it is
			// invoked by reflection on the top activity with request code 100 and RESULT_OK; the
			// 2000 ms settle lets consumption and the report run.
			Intent paid = new Intent()
					.putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1-2-3\",\"packageName\":\"com.valraren.aumobilevtc\","
							+ "\"productId\":\"aum.android.001\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
							+ "\"purchaseToken\":\"tok-1\",\"quantity\":1,\"acknowledged\":false}")
					.putExtra("INAPP_DATA_SIGNATURE", "signature");
			Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			result.setAccessible(true);
			result.invoke(phone.top(), 100, Activity.RESULT_OK, paid);
			phone.settle(2000);
		}
	}
}
