/*
 * Opens the in-game menu with SDKManager code 19 and works through its parts. These are contact
 * links, a hotline call after a permission grant, notice banners and their detail, news and event
 * lists with read counts, leaderboards, and closing. The qualifiers fix the locale to Vietnamese
 * and the screen size, so the layout and strings match the assertions. started() reads started
 * intents one by one from the application shadow. runCommits pushes fragment changes through
 * without letting network replies arrive.
 */
package com.valraren.gamesdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alterio.common.inface.SDKManager;
import com.valraren.splay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Phone;

/** The in-game menu that code 19 opens, with the stand-in's content (stubs/www/content). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "vi-w360dp-h760dp")
public class InGameMenuTest {

	private Phone phone;

	@Before
	public void openTheMenu() throws Exception {
		phone = new Phone().launch();
		// Startup is allowed to finish before code 19, so every test begins with the menu already
		// open and loaded.
		phone.settle(4000);
		SDKManager.SendUnityMessage(19);
		phone.settle(1500);
	}

	@Test
	public void contactButtonsOpenTheLinksOfTheAppInfo() throws Exception {
		// phone.screen() lists views as "[id] text", and the leaderboard tab label is shown before
		// any click.
		assertTrue(phone.screen().contains("[txtBXH] Xếp hạng"));
		phone.find("btn_trangchu").performClick();
		// started() takes the next recorded intent, so each check reads the intent of the click
		// just before it.
		assertEquals("http://website.example", started().getDataString());
		phone.find("btn_ib_fb").performClick();
		assertEquals("fb://facewebmodal/f?href=https://facebook.example/aumobile", started().getDataString());
		phone.find("btn_group").performClick();
		assertEquals("https://facebook.example/groups/aumobile", started().getDataString());
		phone.find("btn_chat").performClick();
		assertEquals("fb://messaging/aumobile", started().getDataString());
	}

	@Test
	public void hotlineIsCalledOnceThePlayerAllowsCalls() throws Exception {
		// Without CALL_PHONE granted, the hotline button starts the system permission prompt
		// instead of a call.
		phone.find("btn_cskh").performClick();
		Intent prompt = started();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());

		// The permission is granted on the app shadow, and the prompt's result comes back with
		// PERMISSION_GRANTED, so the activity's result handling goes on to call the number.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(phone.top()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CALL_PHONE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:19001234", call.getDataString());
	}

	@Test
	public void noticesShowTheBannersInTheirWindowAndOpenTheirLinks() throws Exception {
		ViewPager pager = (ViewPager) phone.find("viewpager");
		// Two banners fall in their date window: the first opens an in-app detail and the second
		// an outside link.
		assertEquals(2, pager.getAdapter().getCount());

		pager.getChildAt(0).findViewById(R.id.ivBanner).performClick();
		phone.settle(1000);
		String detail = phone.screen();
		assertTrue(detail, detail.contains("[txtTitle] Trang phục mùa đông"));
		assertTrue(detail, detail.contains("Bộ trang phục mùa đông đã có trong cửa hàng."));
		// iBback leaves the detail so the second banner can be clicked.
		phone.find("iBback").performClick();
		phone.settle(300);

		pager.getChildAt(1).findViewById(R.id.ivBanner).performClick();
		assertEquals("http://website.example/giang-sinh", started().getDataString());
	}

	@Test
	public void aNoticeShownInItsWindowStaysWhenTheScreenIsRecreated() throws Exception {
		((ViewPager) phone.find("viewpager")).getChildAt(0).findViewById(R.id.ivBanner).performClick();
		phone.settle(1000);
		// recreate() destroys and rebuilds the activity, and the open notice detail must still be
		// shown after it.
		phone.top().recreate();
		phone.settle(1000);
		String detail = phone.screen();
		assertTrue(detail, detail.contains("[txtTitle] Trang phục mùa đông"));
	}

	@Test
	public void newsTabListsTheNewsAndOpensAnItemMarkingItRead() throws Exception {
		phone.find("txtTinTuc").performClick();
		phone.settle(1000);
		String list = phone.screen();
		// The news tab keeps feed order and leaves out the event entry.
		assertTrue(list, list.indexOf("Trang phục mùa đông") < list.indexOf("Cập nhật phiên bản 2.1"));
		assertTrue(list, list.indexOf("Cập nhật phiên bản 2.1") < list.indexOf("Bảo trì máy chủ"));
		assertFalse(list, list.contains("Sự kiện Giáng sinh"));

		ListView news = (ListView) phone.find("lvTintuc");
		// Opening row 1 is expected to mark it read: the news count then shows 2, and row 1's
		// title takes txt_unfocus while row 0 keeps tintuc_unselect.
		news.performItemClick(news.getChildAt(1), 1, 0);
		phone.settle(1000);
		String detail = phone.screen();
		assertTrue(detail, detail.contains("[txtTitle] Cập nhật phiên bản 2.1"));
		assertTrue(detail, detail.contains("Phiên bản 2.1 có bài nhảy mới và sửa lỗi."));
		assertEquals("2", ((TextView) phone.find("txtCountTinTuc")).getText().toString());
		assertEquals(color(R.color.txt_unfocus), titleColor(news, 1));
		assertEquals(color(R.color.tintuc_unselect), titleColor(news, 0));
	}

	@Test
	public void eventsTabListsTheEventsWithTheirEnd() throws Exception {
		phone.find("txtTinTuc").performClick();
		phone.settle(500);
		phone.find("txtTabSuKien").performClick();
		phone.settle(1000);
		String list = phone.screen();
		// An event row shows its title, then its end as time and date, then its name, with each
		// child view indented two spaces.
		assertTrue(list, list.contains("Sự kiện Giáng sinh\n  [tvNamefull] 17:00 31/12/2026\n  [tvName] Đua top tháng 12"));
		assertFalse(list, list.contains("Trang phục mùa đông"));

		ListView events = (ListView) phone.find("lvTintuc");
		events.performItemClick(events.getChildAt(0), 0, 0);
		phone.settle(1000);
		assertTrue(phone.screen().contains("Nhảy cùng bạn bè nhận quà Giáng sinh mỗi ngày."));
		assertEquals("1", ((TextView) phone.find("txtCountSuKien")).getText().toString());
	}

	@Test
	public void listsLeftBeforeTheirRepliesArriveDoNotStopTheApp() throws Exception {
		// Each tab is left at once, while its list's request is still under way.
		phone.find("txtTinTuc").performClick();
		// Each tab's fragment change runs at once with no main-looper idling, so every tab is left
		// before its request is answered. The settle then delivers the late replies.
		runCommits(phone.top().getFragmentManager());
		phone.find("txtTabSuKien").performClick();
		runCommits(phone.top().getFragmentManager());
		phone.find("txtTabTinTuc").performClick();
		runCommits(phone.top().getFragmentManager());
		phone.settle(1500);
		assertTrue(phone.screen().contains("Cập nhật phiên bản 2.1"));
	}

	@Test
	public void leaderboardsRankByServerAndByTheEnabledTypes() throws Exception {
		phone.find("txtBXH").performClick();
		phone.settle(1000);
		String all = phone.screen();
		assertTrue(all, all.indexOf("MinhAnh") < all.indexOf("BaoNgoc") && all.indexOf("BaoNgoc") < all.indexOf("LanHuong"));
		assertTrue(all, all.contains("LC: 1.520.000"));

		((Spinner) phone.find("spinnerServer")).setSelection(2);
		phone.settle(1000);
		phone.find("txtTabLevel").performClick();
		phone.settle(1000);
		String level = phone.screen();
		assertTrue(level, level.indexOf("BaoNgoc") < level.indexOf("QuocBao"));
		assertTrue(level, level.contains("Cấp 80") && !level.contains("MinhAnh"));

		phone.find("txtTabGroup").performClick();
		phone.settle(1000);
		String groups = phone.screen();
		assertTrue(groups, groups.contains("Nhịp Phố") && !groups.contains("Vũ Điệu Xanh"));
	}

	@Test
	public void closeButtonClosesTheMenu() throws Exception {
		phone.find("btnClose").performClick();
		phone.settle(300);
		assertNull(phone.dialog());
	}

	/** Carries out the fragments' pending transactions now, without running the main looper. */
	private static void runCommits(android.app.FragmentManager manager) {
		// executePendingTransactions runs this manager's queued commits, and recursing through
		// each fragment's child manager reaches nested fragments as well.
		manager.executePendingTransactions();
		for (android.app.Fragment fragment : manager.getFragments()) {
			runCommits(fragment.getChildFragmentManager());
		}
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	private static int titleColor(ListView list, int row) {
		// Only rows the ListView has laid out have a child view, so row indices must be visible
		// ones.
		return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getCurrentTextColor();
	}
}
