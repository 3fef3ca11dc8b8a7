/*
 * A RelativeLayout whose height is forced to its width times a fixed ratio; ratio 1 makes it
 * square.
 */
package evvero.mobile.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FillRatioRelativeLayout extends RelativeLayout {

	private static final float HEIGHT_RATIO = 1f;

	public FillRatioRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the width spec's size whatever its mode; e.g. width 300 gives an exact height of
		// 300.
		int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * HEIGHT_RATIO);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
