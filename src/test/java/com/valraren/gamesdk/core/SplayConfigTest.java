/*
 * Checks that SplayConfig.Companion.parseConfiguration turns one server reply into nested payment
 * methods, options and amounts. It also checks that a parsed payment method and a PurchaseModel
 * come back intact after a Bundle is flattened into a Parcel and read again.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.valraren.gamesdk.models.PurchaseModel;
import com.valraren.gamesdk.models.SplayPaymentAmount;
import com.valraren.gamesdk.models.SplayPaymentMethod;
import com.valraren.gamesdk.models.SplayPaymentOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplayConfigTest {

	@Test
	public void paymentMethodsCarryTheirOptionsAndAmounts() throws Exception {
		// The single quotes are accepted by org.json. GOOGLE_PLAY has a VND option with two
		// amounts and a USD option with none, and SMS has no options, so one parse covers each
		// missing-field case.
		JSONObject response = new JSONObject("{'status':true,'error_code':0,'data':{"
				+ "'serviceId':1001,'loginMethods':['LOGIN_SCOIN','LOGIN_FB'],"
				+ "'gameCurrency':{'data':'Vàng','type':'gold'},"
				+ "'paymentMethods':["
				+ "{'method':'GOOGLE_PLAY','notice':'Qua Google Play','options':["
				+ "{'currency':'VND','amounts':[{'amount':22000,'gameCurrency':14,'promotion':10},"
				+ "{'amount':109000,'gameCurrency':80}]},"
				+ "{'currency':'USD'}]},"
				+ "{'method':'SMS'}]}}");

		SplayConfig config = SplayConfig.Companion.parseConfiguration(response, RuntimeEnvironment.getApplication());

		assertEquals(1001, config.getServiceId());
		assertEquals(List.of("LOGIN_SCOIN", "LOGIN_FB"), config.getLoginMethods());
		assertEquals("Vàng", config.getGameCurrency().getData());
		List<SplayPaymentMethod> methods = config.getPaymentMethods();
		assertEquals(2, methods.size());
		assertEquals("GOOGLE_PLAY", methods.get(0).getName());
		assertEquals("Qua Google Play", methods.get(0).getNotice());
		SplayPaymentOption vnd = methods.get(0).getPaymentOptions().get(0);
		assertEquals("VND", vnd.getCurrency());
		SplayPaymentAmount first = vnd.getAmounts().get(0);
		SplayPaymentAmount second = vnd.getAmounts().get(1);
		// The trailing 0 is the delta of the floating-point assertEquals, so each amount must
		// match exactly.
		assertEquals(22000, first.getAmount(), 0);
		assertEquals(14, first.getGameCurrencyAmount(), 0);
		assertEquals(10, first.getPromotion(), 0);
		assertEquals(109000, second.getAmount(), 0);
		assertEquals(80, second.getGameCurrencyAmount(), 0);
		// The second amount has no promotion key, and the test expects it to read as 0.
		assertEquals(0, second.getPromotion(), 0);
		// An option without amounts has none; a method without options keeps none.
		assertEquals("USD", methods.get(0).getPaymentOptions().get(1).getCurrency());
		assertTrue(methods.get(0).getPaymentOptions().get(1).getAmounts().isEmpty());
		assertEquals("SMS", methods.get(1).getName());
		// A method with no options key gives null here, while an option with no amounts gives an
		// empty list.
		assertNull(methods.get(1).getPaymentOptions());
	}

	@Test
	public void aPaymentMethodAndAPurchaseComeBackFromABundle() throws Exception {
		SplayPaymentMethod method = SplayConfig.Companion.parseConfiguration(new JSONObject("{'status':true,'data':{"
				+ "'paymentMethods':[{'method':'GOOGLE_PLAY','options':[{'currency':'VND','amounts':[{'amount':22000}]}]}]}}"),
				RuntimeEnvironment.getApplication()).getPaymentMethods().get(0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("method", method);
		bundle.putParcelable("purchase", PurchaseModel.Companion.getList(new JSONObject("{'data':[{'transactionId':'t1'}]}")).get(0));

		Parcel parcel = Parcel.obtain();
		// Writing into a parcel and reading back sends each Parcelable through its own write and
		// create code, which a plain Bundle lookup would skip.
		bundle.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or readBundle starts after the written data.
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		SplayPaymentMethod back = read.getParcelable("method");
		assertEquals("GOOGLE_PLAY", back.getName());
		assertEquals(22000, back.getPaymentOptions().get(0).getAmounts().get(0).getAmount(), 0);
		assertEquals("t1", ((PurchaseModel) read.getParcelable("purchase")).getTransaction_id());
	}
}
