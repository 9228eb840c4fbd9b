/*
 * Puts a row of three clickable 400 by 300 pages in the scroll view, lays it out one page wide,
 * drags left and checks the page index.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loading screen's page-by-page slideshow: a swipe turns the page. */
@RunWith(RobolectricTestRunner.class)
public class MyHorizontalScrollViewTest {

	@Test
	public void aSwipeStartingOnAClickablePageTurnsThePage() {
		Context context = RuntimeEnvironment.getApplication();
		MyHorizontalScrollView pages = new MyHorizontalScrollView(context);
		LinearLayout row = new LinearLayout(context);
		for (int i = 0; i < 3; i++) {
			Button page = new Button(context);
			// A click listener makes each page clickable, so the swipe starts on a view that would
			// take the touch.
			page.setOnClickListener(v -> { });
			row.addView(page, new LinearLayout.LayoutParams(400, 300));
		}
		pages.addView(row);
		pages.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		pages.layout(0, 0, 400, 300);
		// receiveChildInfo is called only after measure and layout have given the pages their
		// sizes.
		pages.receiveChildInfo();

		// The finger moves from x 350 to 50, 300 px left over 150 ms, which turns from page 0 to
		// page 1.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 150, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 150, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 50, 150, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 50, 150, 0));
		assertEquals(1, pages.getCurrentPage());
	}
}
