package com.valraren.gamesdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.gamesdk.helper.SplayPrefHelper;
import com.valraren.gamesdk.utils.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.Phone;

/**
 * The rules under the banners: the date window (the login banners of stubs/www/content are one
 * past, id 22, and one open, id 21) and the daily "don't show again".
 */
@RunWith(RobolectricTestRunner.class)
public class BannerPopupTest {

	private Phone phone;

	@Before
	public void startTheGame() throws Exception {
		phone = new Phone().launch();
		phone.settle(4000);
	}

	@Test
	public void dontShowAgainHidesTheShownBannerForTheDay() throws Exception {
		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		phone.settle(1500);
		assertEquals(1, ((ViewPager) phone.find("viewpager")).getAdapter().getCount());
		((CheckBox) phone.find("cb_check_show_image")).setChecked(true);
		phone.find("btn_close").performClick();
		phone.settle(300);

		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		phone.settle(1500);
		assertNull(phone.dialog());

		// The next day: the popup last reset its marks on another date.
		SharedPrefHelper.INSTANCE.writeString(phone.top(), SplayPrefHelper.getInstance(phone.top()).getUserId() + "_KEY_TIMER", "01/01/2000");
		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		phone.settle(1500);
		assertEquals(1, ((ViewPager) phone.find("viewpager")).getAdapter().getCount());
	}

	@Test
	public void dontShowAgainAfterThePagerTickedOnTheLastBannerHidesIt() throws Exception {
		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		phone.settle(1500);
		// The pager's tick while its only banner, the last one, is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		phone.settle(300);
		((CheckBox) phone.find("cb_check_show_image")).setChecked(true);
		phone.find("btn_close").performClick();
		phone.settle(300);

		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		phone.settle(1500);
		assertNull(phone.dialog());
	}

	@Test
	public void aLateBannerReplyDoesNotStopThePager() throws Exception {
		SplayGameSDK.Companion.getInstance().showImageActivityWhenLogin();
		Thread.sleep(1000);
		// The popup opens and its pager ticks before its own banner request is answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		phone.settle(1000);
		assertEquals(1, ((ViewPager) phone.find("viewpager")).getAdapter().getCount());
	}
}
