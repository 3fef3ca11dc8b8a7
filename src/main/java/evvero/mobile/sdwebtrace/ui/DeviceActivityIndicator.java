package evvero.mobile.sdwebtrace.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This view draw x number of squares with same size. Each square is drew horizontally
 * with each consecutive being drawn to the right. The number of square drew is based
 * on the number of elements in the activities int array.
 * <p>
 * The view will be divided into the number of activities and each activity will display
 * it's corresponding color. Values of activity and their corresponding colors are:
 * <ul>
 * <li>1 = yellow</li>
 * <li>2 = green</li>
 * <li>3 = green</li>
 * <li>4 = red</li>
 * </ul>
 */
public class DeviceActivityIndicator extends View {

	private int[] activities;
	private int currentActivity = 0;
	private int dividerWidth;
	
	private boolean flipFlop = false;
	private boolean animate = false;
	private Timer flipFlopTimer;
	
	private Paint paint = new Paint(); 
	
	public DeviceActivityIndicator(Context context) {
		super(context);
		initialize();
	}
	
	public DeviceActivityIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public DeviceActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		paint.setStyle(Paint.Style.FILL);
		
		// One dip rounded up to whole pixels, so the gap is never under 1px on low-density
		// screens; at density 1.5 it is 2px.
		dividerWidth = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics()));
	}
	
	/**
	 * Sets the array of activities to be displayed
	 * @param activities
	 */
	public void setActivities(int[] activities) {
		this.activities = activities;
	}
	
	public int[] getActivities() {
		return activities;
	}
	
	/**
	 * Sets the index of the current activity. Activities index above current activity index
	 * will remain un-drawn. So 0 will not draw anything
	 * @param currentActivity
	 */
	public void setCurrentActivity(int currentActivity) {
		// Clamped to 0..activities.length, so activities must be set first.
		this.currentActivity = Math.min(activities.length, Math.max(0, currentActivity));
	}
	
	/**
	 * Divider width between activity blocks in pixels
	 * @param dividerWidth
	 */
	public void setDividerWidth(int dividerWidth) {
		this.dividerWidth = Math.max(dividerWidth, 0);
	}
	
	/**
	 * Synchronized so that creating and cancelling the timer cannot interleave; repeating the
	 * current state does nothing.
	 */
	public synchronized void setAnimate(boolean animate) {
		this.animate = animate;
		// start or stop animation
		if (animate && flipFlopTimer == null) {
			// if start animation and no timer, create it
			flipFlopTimer = new Timer(true);
			// A daemon timer, so it never keeps the process alive; it fires at once, then every
			// 500 ms.
			flipFlopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread, so the redraw has to be posted rather than
					// invalidated directly.
					flipFlop = !flipFlop;
					postInvalidate();
				}}, 0, 500);
		} else if (!animate && flipFlopTimer != null) {
			// if stop animation, stop timer
			flipFlopTimer.cancel();
			flipFlopTimer = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the timer so it does not keep posting redraws for a detached view.
		setAnimate(false);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (activities != null && activities.length > 0) {
			
			int numOfActivity = activities.length;
			int currentActivity = Math.min(activities.length, Math.max(0, this.currentActivity));

			if (numOfActivity > 0 && currentActivity > 0) {
				// calculate block size from available width, number of activities and divider width
				int blockSize = (int) Math.floor(Math.max(((float)(getWidth() - (dividerWidth * Math.max(numOfActivity - 1, 0)))) / numOfActivity, 0));
				
				int lastActivity = currentActivity;
				// When not animating, every activity is drawn; currentActivity only has to be
				// above zero for anything to appear.
				if (!animate) {
					lastActivity = numOfActivity;
				}
				for (int i = 0, right = 0; i < lastActivity; i++, right += blockSize + dividerWidth) {
					int activity = activities[i];
					// Values other than 1 to 4 draw nothing but still take up their slot.
					switch (activity) {
					case 1:
						// Only the last drawn block blinks, switching to its lighter shade on
						// every other timer tick.
						if (flipFlop && i == lastActivity - 1 && animate) {
							paint.setARGB(255, 255, 245, 0);
						} else {
							paint.setARGB(255, 255, 204, 0);
						}
						canvas.drawRect(right, 0, right + blockSize, getHeight(), paint);
						break;
					case 2:
					case 3:
						if (flipFlop && i == lastActivity - 1 && animate) {
							paint.setARGB(255, 92, 245, 92);
						} else {
							paint.setARGB(255, 53, 207, 49);
						}
						canvas.drawRect(right, 0, right + blockSize, getHeight(), paint);
						break;
					case 4:
						if (flipFlop && i == lastActivity - 1 && animate) {
							paint.setARGB(255, 255, 173, 173);
						} else {
							paint.setARGB(255, 255, 0, 0);
						}
						canvas.drawRect(right, 0, right + blockSize, getHeight(), paint);
						break;
					}
					
				}
			}
		}
	}
	
}
