/*
 * A ScrollView whose scrolling can be switched off; while off, it neither steals touches from its
 * children nor starts a drag of its own.
 */
package evvero.mobile.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

	private boolean mScrollable = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture with the children.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Declining ACTION_DOWN keeps the rest of the gesture from coming here, so no scroll can
		// begin.
		if (!mScrollable && ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			return false;
		return super.onTouchEvent(ev);
	}
}
