/*
 * Draws geofence circles on the map and turns taps on them into balloon pop-ups.
 * updateGeofenceData fetches a device's geofences into data and merges in an arm-car position
 * stored in SDPreferences. onDraw paints each entry as a circle whose pixel radius is its radius
 * divided by mapView.mapScale, yellow for arm-car entries. onTouchEvent hit-tests each circle's
 * bounding square on press. If the finger stays in that square until release, it hands the item to
 * balloonLayer, which must be assigned before any tap.
 */
package evvero.mobile.modules.trace.geofence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import evvero.mobile.core.PointF64;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.gis.maps.MapViewLayer;
import evvero.mobile.modules.trace.geofence.service.GeofenceListService;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceOutput;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.service.SDHttpServiceOutput;

public class GeofenceLayer
		extends MapViewLayer {

	public GeofenceBalloonLayer balloonLayer;
	/**
	 * After a press that hits an item, this holds the square of that item, which move events test
	 * against.
	 */
	private Rect selectedBounds;
	private GeofenceListServiceOutput selectedItem;
	private int selectedRadius;

	/**
	 * Non-null while a list request is running; updateGeofenceData ignores calls until a callback
	 * or cancelUpdateGeofenceData clears it.
	 */
	GeofenceListService service = null;
	private TryLoginService tryLoginService;
	/**
	 * Reused by onDraw for every circle instead of allocating a new point each time.
	 */
	final PointF64 tp = new PointF64();
	final PointF64 hit1 = new PointF64();
	Paint fill = new Paint();
	Paint fillYellow = new Paint();
	Paint stroke = new Paint();
	/**
	 * Shared by drawing, hit-testing and the service callbacks; each fetch clears and refills it.
	 */
	public final ArrayList<GeofenceListServiceOutput> data = new ArrayList<GeofenceListServiceOutput>();
	GestureDetector gd;
	float downX;
	float downY;

	public GeofenceLayer(Context context) {
		this(context, null);
	}

	public GeofenceLayer(Context context,
			AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GeofenceLayer(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public void initialize() {
		// Clears the no-draw flag so that onDraw is called for this layer.
		this.setWillNotDraw(false);

		// Regular geofences get a translucent fill (alpha 82 of 255) and arm-car ones a mostly
		// opaque yellow. Both get a solid red outline 2 pixels wide.
		fill.setColor(Color.argb(82, 61, 0, 255));
		fill.setStyle(Paint.Style.FILL);

		fillYellow
				.setColor(Color.argb(200, 251, 228, 95));
		fillYellow.setStyle(Paint.Style.FILL);

		stroke.setStrokeWidth(2f);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.argb(255, 255, 0, 0));

	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean result = super.onTouchEvent(evt);

		int x = (int) evt.getX();
		int y = (int) evt.getY();

		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tests squares rather than circles, so a tap in a corner outside the circle still
			// selects. Example: centre (100, 100) with radius 50 at mapScale 2 gives r = 25 and
			// bounds 75 to 125 on both axes. The loop breaks on the first hit, so the earliest
			// entry in data wins where squares overlap.
			PointF64 tp = new PointF64();
			for (GeofenceListServiceOutput item : data) {
				tp.x = item.longitude;
				tp.y = item.latitude;

				mapView.geoToPixelX(tp);

				float r = (float) (item.radius / mapView.mapScale);

				int l = (int) Math
						.floor(tp.x - r);
				int t = (int) Math
						.floor(tp.y - r);
				int right = (int) Math
						.floor(tp.x + r);
				int bottom = (int) Math
						.floor(tp.y + r);

				selectedBounds = new Rect(l,
						t, right, bottom);

				if (selectedBounds.contains(x,
						y)) {
					selectedItem = item;
					selectedRadius = item.radius;
					result = true;
					break;
				}
			}
			break;
		// Shows the balloon only if the press selected an item that no later move cancelled, then
		// falls through to clear the selection.
		case MotionEvent.ACTION_UP:
			if (selectedItem != null)
				showBalloon(selectedItem,
						selectedRadius);
		case MotionEvent.ACTION_CANCEL:
			selectedItem = null;
			selectedRadius = 0;
			break;
		// Leaving the square while dragging drops the selection, so a release after that opens
		// nothing.
		case MotionEvent.ACTION_MOVE:
			if (selectedItem != null
					&& !selectedBounds
							.contains(x, y)) {
				selectedItem = null;
				selectedRadius = 0;
			}
		}

		return result;
	}

	/**
	 * Sets position, arm-car flag and tag before setContent, because setContent positions the
	 * balloon from coordinate. The title is the last selected device name, and the range label
	 * reads like "150 m".
	 */
	public void showBalloon(
			GeofenceListServiceOutput item,
			int radius) {
		balloonLayer.coordinate.longitude = item.longitude;
		balloonLayer.coordinate.latitude = item.latitude;
		balloonLayer.isArmCar = item.isArmCar;

		balloonLayer.setTag(item.geofenceID);
		balloonLayer.setVisibility(VISIBLE);
		TraceSharedDataProvider traceProvider = TraceSharedDataProvider.defaultDataProvider();
		String name = traceProvider.getLastSelectedDeviceName();

		balloonLayer.setContent(name, item.locationName, radius + " m", item.geofenceID);
	}

	@Override
	protected void onUpdate() {
		// Just repaints, because onDraw recomputes every circle's pixel position from the current
		// map state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (GeofenceListServiceOutput item : data) {
			tp.x = item.longitude;
			tp.y = item.latitude;

			mapView.geoToPixelX(tp);

			float r = (float) (item.radius / mapView.mapScale);

			if (item.isArmCar) {
				canvas.drawCircle((float) tp.x, (float) tp.y, r, fillYellow);
				canvas.drawCircle((float) tp.x, (float) tp.y, r, stroke);
			} else {
				canvas.drawCircle((float) tp.x, (float) tp.y, r, fill);
				canvas.drawCircle((float) tp.x, (float) tp.y, r, stroke);
			}
		}
	}

	/**
	 * Starts a fetch only when none is running, which keeps one request per layer at a time.
	 */
	public void updateGeofenceData(int deviceId) {
		if (service == null) {
			final GeofenceListServiceInput input = new GeofenceListServiceInput(deviceId);
			service = new GeofenceListService(input) {
				@Override
				public void onSuccess(
						final SDHttpServiceOutput<GeofenceListServiceOutput> output) {
					GeofenceLayer.this.setVisibility(VISIBLE);
					SDLogger.debug("Update Geofence SUCCESS");
					// Clearing the guard lets the next updateGeofenceData call start a new
					// request.
					service = null;
					data.clear();
					data.addAll(output.childs);

					SDPreferences sdpref = SDPreferences.getInstance();
					// The stored arm-car position is looked up by the current user and selected
					// device.
					String armCarInfo = sdpref.getArmCarInfo(TraceSharedDataProvider.defaultDataProvider().userID,
							TraceSharedDataProvider.defaultDataProvider().selectedMenuDeviceID, null);
					if (armCarInfo != null) {
						// Stored as "longitude;latitude"
						String[] armCarInfoArray = armCarInfo.split(";");
						GeofenceListServiceOutput thisOut = new GeofenceListServiceOutput();
						thisOut.deviceID = TraceSharedDataProvider.defaultDataProvider().selectedMenuDeviceID;
						thisOut.longitude = Double.parseDouble(armCarInfoArray[0]);
						thisOut.latitude = Double.parseDouble(armCarInfoArray[1]);
						thisOut.isArmCar = true;
						
						// Mark the geofence sitting at the armed car's position
						for (GeofenceListServiceOutput out : data) {
							// Compares positions in millionths of a degree. A gap of 0.0000004
							// rounds to 0 and matches, while 0.000001 rounds to 1 and does not.
							// This branch only flags matching fetched entries and adds no new one.
							int lonE6 = (int) Math.round((out.longitude - thisOut.longitude) * 1E6);
							int latE6 = (int) Math.round((out.latitude - thisOut.latitude) * 1E6);
							if (lonE6 == 0 && latE6 == 0) {
								out.isArmCar = true;
							}
						}
					} 
					
					GeofenceLayer.this.invalidate();
				}

				@Override
				public void onFailed(
						Exception exception) {
					service = null;
					SDLogger.debug("Update Geofence FAILED");
					// On failure the fetched list is dropped, so only a stored arm-car position,
					// if any, is drawn.
					data.clear();
					
					SDPreferences sdpref = SDPreferences.getInstance();
					String armCarInfo = sdpref.getArmCarInfo(TraceSharedDataProvider.defaultDataProvider().userID,
							TraceSharedDataProvider.defaultDataProvider().selectedMenuDeviceID, null);
					if (armCarInfo != null) {
						// The layer is made visible here only when there is a stored position to
						// draw.
						GeofenceLayer.this.setVisibility(VISIBLE);
						String[] armCarInfoArray = armCarInfo.split(";");
						GeofenceListServiceOutput thisOut = new GeofenceListServiceOutput();
						thisOut.deviceID = TraceSharedDataProvider.defaultDataProvider().selectedMenuDeviceID;
						thisOut.longitude = Double.parseDouble(armCarInfoArray[0]);
						thisOut.latitude = Double.parseDouble(armCarInfoArray[1]);
						thisOut.isArmCar = true;
						
						// Unlike the success branch, the stored position is added as its own
						// entry.
						data.add(thisOut);
					}
					GeofenceLayer.this.invalidate();
				}
			};

			tryLoginService = new TryLoginService(
					service);

			// Runs in the background; the callbacks above reset service and refill data when it
			// completes.
			service.executeAsync();
		}
	}

	/**
	 * Aborts a running fetch and clears the guard, so the next updateGeofenceData starts a new
	 * request.
	 */
	public void cancelUpdateGeofenceData() {
		if (service != null) {
			service.abort();
			service = null;
			tryLoginService = null;
		}
	}
}
