/*
 * Shows an info balloon with title, speed, location and time anchored to a geographic point on the
 * map. The constructor inflates the balloon into a CanvasLayout child and wires the close button.
 * Callers set coordinate and the text through setContent, then call setPosition, and onUpdate
 * re-places the balloon each time the map moves. Both put the balloon's bottom-centre on the
 * coordinate's pixel position. The view tag is -1 initially and again after closing.
 */
package evvero.mobile.modules.trace.layer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evvero.mobile.core.PointF64;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.ui.CanvasLayout;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.MapViewLayer;
import evvero.mobile.sdwebtrace.R;

public class TraceBalloonLayer extends MapViewLayer {

	private TextView mTitleLabel;

	private Button mCloseButton;

	private RelativeLayout mTraceBalloonLayout;

	private TextView mSpeedLabel;

	private TextView mLocationLabel;

	private TextView mTimeLabel;

	public GeoPoint coordinate = new GeoPoint();

	/**
	 * Last pixel position of coordinate, refreshed by setPosition and onUpdate.
	 */
	public PointF64 mCoordinate = new PointF64();

	CanvasLayout canvas;

	public TraceBalloonLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		canvas = new CanvasLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		canvas.setLayoutParams(params);

		// The context must be an Activity or this cast throws; inflating with this as parent but
		// attachToRoot false gives the balloon RelativeLayout params without adding it here, since
		// it goes into canvas instead.
		mTraceBalloonLayout = (RelativeLayout) ((Activity) context)
				.getLayoutInflater().inflate(R.layout.view_trace_balloon, this,
						false);

		canvas.addView(mTraceBalloonLayout);

		addView(canvas);
		
		setTag(-1);
		
		mTitleLabel = (TextView) mTraceBalloonLayout
				.findViewById(R.id.textview_title);
		mCloseButton = (Button) mTraceBalloonLayout
				.findViewById(R.id.button_close);
		mSpeedLabel = (TextView) mTraceBalloonLayout
				.findViewById(R.id.textview_speed);
		mLocationLabel = (TextView) mTraceBalloonLayout
				.findViewById(R.id.textview_location);
		mTimeLabel = (TextView) mTraceBalloonLayout
				.findViewById(R.id.textview_time);

		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing resets the tag to -1 and hides the whole layer, balloon included.
				setTag(-1);
				setVisibility(View.INVISIBLE);
			}
		});
	}

	public TraceBalloonLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TraceBalloonLayer(Context context) {
		this(context, null);
	}

	public void setContent(String title, String speed, String location,
			String time) {
		mTitleLabel.setText(title);
		mSpeedLabel.setText(speed);
		mLocationLabel.setText(location);
		mTimeLabel.setText(time);
	}

	public void setPosition() {

		RelativeLayout.LayoutParams ballonParams = (RelativeLayout.LayoutParams) mTraceBalloonLayout
				.getLayoutParams();

		mCoordinate = mapView.geoToPixel(coordinate.longitude,
				coordinate.latitude);

		// Needs exact pixel width and height in the balloon's layout params. Example: width 200,
		// height 100 and point (300, 400) give left 200 and top 300, so the balloon's bottom
		// centre meets the point.
		ballonParams.leftMargin = (int) mCoordinate.x - (ballonParams.width / 2);
		ballonParams.topMargin = (int) mCoordinate.y - ballonParams.height;
		ballonParams.rightMargin = ballonParams.leftMargin + ballonParams.width;
		ballonParams.bottomMargin = ballonParams.topMargin + ballonParams.height;

		SDLogger.debug("tracecc", "lon:" + coordinate.longitude + ", lat:"
				+ coordinate.latitude + ", x: " + mCoordinate.x + ", y: "
				+ mCoordinate.y + ", L: " + ballonParams.leftMargin + ", T: "
				+ ballonParams.topMargin + ", R: " + ballonParams.rightMargin
				+ ", B: " + ballonParams.bottomMargin);

		mTraceBalloonLayout.setLayoutParams(ballonParams);

		invalidate();

	}

	@Override
	protected void onUpdate() {

		RelativeLayout.LayoutParams ballonParams = (RelativeLayout.LayoutParams) mTraceBalloonLayout
				.getLayoutParams();

		mCoordinate = mapView.geoToPixel(coordinate.longitude,
				coordinate.latitude);

		int ballonLeft = (int) mCoordinate.x - (ballonParams.width / 2);
		int ballonTop = (int) mCoordinate.y - ballonParams.height;
		int ballonRight = ballonLeft + ballonParams.width;
		int ballonBottom = ballonTop + ballonParams.height;

		SDLogger.debug("tracecc", "lon:" + coordinate.longitude
				+ ", lat:" + coordinate.latitude + ", x: " + mCoordinate.x
				+ ", y: " + mCoordinate.y + ", L: " + ballonLeft + ", T: "
				+ ballonTop + ", R: " + ballonRight + ", B: " + ballonBottom);

		// Places the balloon directly with layout() using the current params' size, leaving the
		// params themselves unchanged.
		mTraceBalloonLayout.layout(ballonLeft, ballonTop, ballonRight,
				ballonBottom);
		invalidate();
	}

}
