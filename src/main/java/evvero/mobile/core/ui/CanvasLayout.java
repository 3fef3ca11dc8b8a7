/*
 * An absolute-positioning container: children are measured at their own size and placed at the
 * left and top margins of their RelativeLayout.LayoutParams, which this group requires and
 * generates. The group's own size comes from the parent's spec, not from its children.
 */
package evvero.mobile.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Places each child at its leftMargin/topMargin with its own width and height (RelativeLayout.LayoutParams)
 */
public class CanvasLayout extends ViewGroup {

	public CanvasLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			// Exact width and height params still become exact sizes; wrap or match parent leave
			// the child unconstrained.
			measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		// getDefaultSize takes the parent's size for both AT_MOST and EXACTLY specs, so
		// wrap_content on this group fills the available space.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
			// Margins are offsets from this group's top-left corner; e.g. leftMargin 10 with
			// measured width 50 spans x 10 to 60. Padding and right or bottom margins are ignored.
			child.layout(params.leftMargin, params.topMargin, params.leftMargin + child.getMeasuredWidth(),
					params.topMargin + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		// Children added with other params are converted through generateLayoutParams.
		return params instanceof RelativeLayout.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return new RelativeLayout.LayoutParams(params);
	}
}
