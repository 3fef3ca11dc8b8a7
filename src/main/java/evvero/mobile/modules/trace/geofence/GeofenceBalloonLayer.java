/*
 * Shows a map balloon for one geofence and lets the user delete it. GeofenceLayer sets coordinate,
 * isArmCar and the view tag to the geofence ID, then calls setContent, which fills the labels and
 * places the balloon through onUpdate. The tag doubles as the selection, with -1 meaning none.
 * After a confirmation dialog, the delete button removes the geofence through a web service when
 * online, or by SMS otherwise. onDeleteSuccess and onDeleteFailed are empty hooks called with the
 * outcome.
 */
package evvero.mobile.modules.trace.geofence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evvero.mobile.core.PointF64;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.SMSManager;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.maps.MapViewLayer;
import evvero.mobile.modules.trace.geofence.service.GeofenceDeleteService;
import evvero.mobile.modules.trace.geofence.service.GeofenceDeleteServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceDeleteServiceOutput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteService;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDWebtraceHttpService;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.Reachability;
import evvero.mobile.service.SDHttpServiceOutput;

public class GeofenceBalloonLayer
		extends MapViewLayer {

	private RelativeLayout mBalloonLayout;
	private TextView mTitleLabel;
	private Button mCloseButton;
	private TextView mLocationLabel;
	private TextView mRangeLabel;
	private Button mDeleteButton;
	/**
	 * Geographic point the balloon tip is placed on; it must be set before setContent or onUpdate
	 * runs.
	 */
	public GeoPoint coordinate = new GeoPoint();
	/**
	 * Screen-pixel form of coordinate, recomputed on every onUpdate.
	 */
	public PointF64 mCoordinate = new PointF64();
	public int geofenceID;
	/**
	 * When true, a successful web delete also removes the stored arm-car position for the current
	 * user and device from SDPreferences.
	 */
	public boolean isArmCar;

	public GeofenceBalloonLayer(Context context,
			AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GeofenceBalloonLayer(Context context) {
		this(context, null);
	}

	public GeofenceBalloonLayer(Context context,
			AttributeSet attrs, int defStyle) {
		// Needs an Activity context, because the inflation that follows casts getContext() to
		// Activity and attaches the balloon layout as children of this view.
		super(context, attrs, defStyle);

		((Activity) getContext())
				.getLayoutInflater()
				.inflate(
						R.layout.view_geofence_balloon,
						this, true);

		mBalloonLayout = (RelativeLayout) findViewById(R.id.layout_trace_balloon);
		// -1 marks that no geofence is selected; showBalloon replaces it with the geofence ID.
		this.setTag(-1);
		mTitleLabel = (TextView) findViewById(R.id.textview_title);
		mCloseButton = (Button) findViewById(R.id.button_close);
		mLocationLabel = (TextView) findViewById(R.id.textview_location);
		mRangeLabel = (TextView) findViewById(R.id.textview_range);
		mDeleteButton = (Button) findViewById(R.id.button_delete);

		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTag(-1);
				setVisibility(INVISIBLE);
			}
		});
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unboxes the ID that showBalloon stored in the tag, read when the delete button
				// is pressed.
				final int id = (Integer) GeofenceBalloonLayer.this.getTag();
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Use the web API when online, otherwise fall back to SMS
								if (Reachability.isOnline(getContext())) {
									deleteGeofenceViaAPI(id);
								} else {
									// The SMS path takes no ID and sends a fixed disarm text
									// instead.
									deleteGeofenceViaSMS();
								}
							break;
					
							// Declining does nothing and leaves the balloon open.
							case DialogInterface.BUTTON_NEGATIVE:

							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("Confirmation")
					.setMessage("Are you sure you want to disarm this device?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();
			}
		});
	}
	
	public void onDeleteSuccess() {
		
	}
	
	public void onDeleteFailed() {
		
	}

	/**
	 * Fills the three labels and repositions the balloon at once, so coordinate must already hold
	 * the geofence position.
	 */
	public void setContent(String title,
			String location, String range,
			int geofenceID) {
		mTitleLabel.setText(title);
		mLocationLabel.setText(location);
		mRangeLabel.setText(range);
		this.geofenceID = geofenceID;
		onUpdate();
	}
	
	/**
	 * Sends the disarm SMS through SMSManager, whose callbacks forward to the hooks. The balloon
	 * is deselected and hidden right after send returns, without waiting for the outcome.
	 */
	private void deleteGeofenceViaSMS() {
		SMSManager smsManager = new SMSManager(getContext()) {
			@Override
			public void onSuccess() {
				onDeleteSuccess();
			}
			
			@Override
			public void onFailed() {
				onDeleteFailed();
			}
		};
		smsManager.send("+6590000000", TraceURLFactory.generateDisArmCarSMSText());

		this.setTag(-1);
		this.setVisibility(INVISIBLE);
	}
	
	/**
	 * Picks one of two delete services by the ID's sign, shows a cancelable progress dialog, then
	 * runs the service asynchronously. On success, both services clear the stored arm-car position
	 * if isArmCar is set, deselect and hide the balloon, dismiss the dialog and call
	 * onDeleteSuccess. On failure they only dismiss the dialog and call onDeleteFailed, so the
	 * balloon stays open.
	 */
	private void deleteGeofenceViaAPI(int geofenceID) {
		final ProgressDialog progress = new ProgressDialog(
				getContext());
		final TraceSharedDataProvider dataProvider = TraceSharedDataProvider
				.defaultDataProvider();
		
		SDWebtraceHttpService<?> service;
		// Negative IDs mark the arm-car geofence, which is removed through the SMS API
		if (geofenceID < 0){
			// This request names the selected device and user from the shared provider, not the
			// geofence ID.
			GeofenceSmsApiDeleteServiceInput input = new GeofenceSmsApiDeleteServiceInput(dataProvider
					.selectedMenuDeviceID,
					dataProvider.userID);
			
			service = new GeofenceSmsApiDeleteService(
					input) {
				@Override
				public void onSuccess(
						final SDHttpServiceOutput<GeofenceSmsApiDeleteServiceOutput> output) {
					if (isArmCar) {
						SDPreferences.getInstance()
								.removeArmCarInfo(dataProvider.userID, dataProvider.selectedMenuDeviceID);
					}
					GeofenceBalloonLayer.this.setTag(-1);
					GeofenceBalloonLayer.this.setVisibility(INVISIBLE);
					progress.dismiss();
					onDeleteSuccess();
				}
				@Override
				public void onFailed(
						Exception exception) {
					progress.dismiss();
					onDeleteFailed();
				}
			};
		} else {
			GeofenceDeleteServiceInput input = new GeofenceDeleteServiceInput(
					geofenceID);
			
			service = new GeofenceDeleteService(
					input) {
				@Override
				public void onSuccess(
						final SDHttpServiceOutput<GeofenceDeleteServiceOutput> output) {
					if (isArmCar) {
						SDPreferences.getInstance()
								.removeArmCarInfo(dataProvider.userID, dataProvider.selectedMenuDeviceID);
					}
					GeofenceBalloonLayer.this.setTag(-1);
					GeofenceBalloonLayer.this.setVisibility(INVISIBLE);
					progress.dismiss();
					onDeleteSuccess();
				}

				@Override
				public void onFailed(
						Exception exception) {
					progress.dismiss();
					onDeleteFailed();
				}
			};
				
		}

		progress
				.setMessage("Loading...");
		// The dialog can be cancelled, and cancelling it aborts the in-flight request through the
		// listener below.
		progress.setCancelable(true);

		progress
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
							DialogInterface dialog) {
						if (service != null)
							service
									.abort();
					}
				});
		// The dialog is shown before the request starts, so it is already up when a callback
		// dismisses it.
		progress.show();
		service.executeAsync();		
	}

	@Override
	protected void onUpdate() {
		// Places the balloon so its bottom centre sits on the pixel for coordinate, which needs
		// explicit pixel sizes in the layout params. Example: a 200 by 100 balloon at pixel (500,
		// 400) is laid out at left 450, top 300, right 650, bottom 400.
		RelativeLayout.LayoutParams ballonParams = (RelativeLayout.LayoutParams) mBalloonLayout
				.getLayoutParams();

		mCoordinate = mapView
				.geoToPixel(
						coordinate.longitude,
						coordinate.latitude);

		int ballonLeft = (int) mCoordinate.x
				- ballonParams.width / 2;
		int ballonTop = (int) mCoordinate.y
				- ballonParams.height;
		
		int ballonRight = ballonLeft
				+ ballonParams.width;
		int ballonBottom = ballonTop
				+ ballonParams.height;

		mBalloonLayout.layout(ballonLeft,
				ballonTop, ballonRight,
				ballonBottom);

		
		// Redraws after the manual layout call.
		invalidate();
	}
}
