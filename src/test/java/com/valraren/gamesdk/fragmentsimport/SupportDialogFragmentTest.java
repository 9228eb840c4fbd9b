/*
 * Shows SupportDialogFragment inside a bare Parent fragment's child fragment manager, so the sheet
 * reports taps to that parent through its Listener. After launching and opening the SDK screen,
 * the test checks that the sheet lists its two rows over AuthenActivity. It then taps the first
 * row and expects position 0 to be recorded and the dialog to be gone.
 */
package com.valraren.gamesdk.fragmentsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alterio.common.inface.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogFragmentTest {

	/** Nothing in the SDK shows the sheet yet: a parent fragment that hears its clicks. */
	public static class Parent extends Fragment implements SupportDialogFragment.Listener {
		/**
		 * Positions in the order the sheet reported them.
		 */
		final List<Integer> clicked = new ArrayList<>();

		@Override
		public void onSupportItemClicked(int position) {
			clicked.add(position);
		}
	}

	@Test
	public void sheetListsCallAndCancelAndReportsTheTap() throws Exception {
		Phone phone = new Phone().launch();
		phone.settle(4000);
		SDKManager.SendUnityMessage(1);
		phone.settle(1000);
		Parent parent = new Parent();
		((FragmentActivity) phone.top()).getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();

		SupportDialogFragment.Companion.newInstance(2).show(parent.getChildFragmentManager(), "support");
		phone.settle(500);
		assertEquals("AuthenActivity + dialog\n  [text] Gọi tổng đài hỗ trợ\n  [text] Hủy", phone.screen());

		phone.find("text").performClick();
		phone.settle(500);
		assertEquals(List.of(0), parent.clicked);
		assertNull(phone.dialog());
	}
}
