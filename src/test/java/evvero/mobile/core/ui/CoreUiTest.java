/*
 * Checks two custom layouts without an activity. LockableScrollView must stop consuming touch
 * events while scrolling is disabled. FillRatioRelativeLayout must measure a height equal to the
 * width it was given.
 */
package evvero.mobile.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import evvero.mobile.core.MainApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CoreUiTest {

	@Test
	public void lockedScrollViewIgnoresTouches() {
		Context context = RuntimeEnvironment.getApplication();
		LockableScrollView scroll = new LockableScrollView(context);
		// A 1000-pixel child in a 100-pixel viewport leaves content to scroll, so an enabled view
		// has a reason to claim the touch.
		scroll.addView(new View(context), 100, 1000);
		scroll.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 100);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 5, 0);

		// While disabled the view neither handles a down event nor intercepts a move.
		scroll.setScrollingEnabled(false);
		assertFalse(scroll.onTouchEvent(down));
		assertFalse(scroll.onInterceptTouchEvent(move));
		scroll.setScrollingEnabled(true);
		// Once re-enabled, the same down event is consumed again.
		assertTrue(scroll.onTouchEvent(down));
	}

	@Test
	public void fillRatioLayoutTakesItsHeightFromItsWidth() {
		FillRatioRelativeLayout layout = new FillRatioRelativeLayout(RuntimeEnvironment.getApplication(), null);
		// The width is exactly 320 and the height at most 600. The measured height of 320 follows
		// the width, not the 600 limit.
		layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
		assertEquals(320, layout.getMeasuredHeight());
	}
}
