/*
 * Draws one vehicle marker per device on the map, placing each at its geographic position
 * converted to screen pixels, rotated by its heading and scaled with the map scale. addDevices
 * makes mData match the incoming list: it merges each record, works out its heading from the
 * previous position and drops IDs missing from the list. When a record's ID matches the balloon
 * layer's tag, it re-shows that balloon. Icons come from a shared cache, and a cache miss starts
 * an asynchronous load that later calls update(). Touch handling hit-tests the same rotated bounds
 * used for drawing, and balloonLayer must be set before any balloon is shown.
 */
package evvero.mobile.modules.trace.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evvero.mobile.core.Action;
import evvero.mobile.core.PointF64;
import evvero.mobile.gis.maps.MapViewLayer;
import evvero.mobile.gis.maps.configs.MapPreset;
import evvero.mobile.gis.maps.configs.MapPresetLevel;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.sdwebtrace.VehicleIconDb;

public class TraceLayer extends MapViewLayer {

	// ======================================
	// Members
	// ======================================

	public TraceBalloonLayer balloonLayer;
	
	public interface OnDeviceMarkerClickListener {
		public void onMarkerClicked(DeviceListServiceOutput device);
	}

	public static final int MIN_SCALE_LEVEL = 4;
	/**
	 * Multiplies the clamped icon scale, so markers end up between 0.225 and 0.75 of their bitmap
	 * size.
	 */
	public static final float RENORMAL_SIZE_CAR_SCALE = 0.75f;
	
	private Bitmap mRedIcon;
	private Bitmap mYellowIcon;
	private Bitmap mGreenIcon;
	
	/**
	 * Holds the latest record per device ID; addDevice reads the previous entry before replacing
	 * it, to derive a heading.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, DeviceListServiceOutput> mData = new HashMap();

	/**
	 * Passed as the completion of every asynchronous icon load, so a marker whose icon was missing
	 * is drawn once it arrives.
	 */
	protected Action onBitmapDownloaded = new Action() {
		@Override
		public void execute() {
			update();
		}
	};
	
	private OnDeviceMarkerClickListener onDeviceMarkerClickListener;
	/**
	 * Marker hit on ACTION_DOWN; it is cleared on ACTION_UP or ACTION_CANCEL, or when the finger
	 * moves outside touchedMarkerBounds.
	 */
	private DeviceListServiceOutput touchedDeviceInfo;
	private Rect touchedMarkerBounds;
	
	
	// when non-negative, only the device with this ID is shown
	public int selectedDeviceID = -1;
	
	
	// ======================================
	// Constructor
	// ======================================
	
	public TraceLayer(Context context) {
		super(context);
		initialize();
	}

	public TraceLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TraceLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Load icons
		Resources r = getResources();
		mRedIcon = BitmapFactory.decodeResource(r, R.drawable.trace_indicator_red);
		mYellowIcon = BitmapFactory.decodeResource(r, R.drawable.trace_indicator_yellow);
		mGreenIcon = BitmapFactory.decodeResource(r, R.drawable.trace_indicator_green);
		
		// initialize global member
		deviceBounds = new Rect();
		
		// Without this the view may skip onDraw, and no markers would appear.
		setWillNotDraw(false);
	}

	// ======================================
	// Methods
	// ======================================

	private Bitmap getIndicatorBitmap(DeviceListServiceOutput device, final Action onFinished) {
		
		
		// Icon name for the vehicle type and status
		String iconName = TraceURLFactory.createURLVehicleIconName(device.vehicleType, device.deviceStatus);
		
		// Get the image
		Bitmap bmp = VehicleIconDb.getInstance().bitmapCache.get(iconName);
		// On a cache miss the method returns null, so callers skip the marker for now; onFinished
		// runs whether or not the load reported an error.
		if (bmp == null) {
			
			// Load the icon asynchronously
			VehicleIconDb.getInstance().loadIconAsync(device.vehicleType, device.deviceStatus, new VehicleIconDb.Completion() {
				@Override
				public void OnFinished(Bitmap bmp, Exception error) {
					if (onFinished != null) {
						onFinished.execute();
					}
				}
			});
		}
		
		return bmp;	
	}

	
	public void addDevice(DeviceListServiceOutput item) {
		// The old record is read before put replaces it; with no old record, the heading supplied
		// in item is kept.
		DeviceListServiceOutput lastPosition = mData.get(item.deviceID);
		mData.put(item.deviceID, item);
		
		if (lastPosition != null) {
			double dx = item.longitude - lastPosition.longitude;
			double dy = item.latitude - lastPosition.latitude;
			
			// Keep the previous heading on negligible movement
			if (dx < 0.00001 && dx > -0.00001 &&
				dy < 0.00001 && dy > -0.00001) {
				item.heading = lastPosition.heading;
				return;
			}
			
			// Get heading in degrees
			item.heading = Math.round((Math.atan2(-dy, dx) / Math.PI * 180.0 + 450.0) % 360.0);
		}
	}
	
	public void addDevices(ArrayList<DeviceListServiceOutput> data) {
		
		// Snapshot of the current IDs; any ID still in it after the loop was absent from the new
		// list and is removed.
		ArrayList<Integer> keys = new ArrayList<Integer>(mData.keySet());
		
		int tag = -1;
		if (balloonLayer != null) {
			try {
				// The balloon's tag holds the ID of the device it shows; a missing or non-numeric
				// tag leaves tag at -1.
				tag = Integer.parseInt(String.valueOf(balloonLayer.getTag()));
			} catch (Exception e) {
				
			}
		}
		
		for (final DeviceListServiceOutput item : data) {
			addDevice(item);
			
			if (tag == item.deviceID) {
				// Deferred with post so the balloon is rebuilt after the whole list has been
				// merged.
				post(new Runnable() {
					@Override
					public void run() {
						showBalloon(item);
					}
				});
			}
			
			// Boxed explicitly so remove deletes by value; remove(int) would delete by index.
			keys.remove(Integer.valueOf(item.deviceID));
		}
		
		for (Integer key : keys) {
			mData.remove(key);
		}
	}	
	
	public void setOnDeviceMarkerClickListener(OnDeviceMarkerClickListener onDeviceMarkerClickListener) {
		this.onDeviceMarkerClickListener = onDeviceMarkerClickListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touch = super.onTouchEvent(event);
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				MapPreset preset = mapView.getPreset();
				if (preset == null || preset.levels == null) return touch;
				
				// Hit-testing runs on a copy, so changes to mData during the loop cannot disturb
				// it.
				HashMap<Integer, DeviceListServiceOutput> data = (HashMap<Integer, DeviceListServiceOutput>) mData.clone();
				Integer[] keys = data.keySet().toArray(new Integer[0]);			
				
				for (int i = keys.length - 1; i >= 0; i--) {
					DeviceListServiceOutput device = data.get(keys[i]);
					int deviceId = device.deviceID;
					
					// While selectedDeviceID is set, only that device can be hit, matching what
					// onDraw shows.
					if (deviceId != selectedDeviceID && selectedDeviceID >= 0) continue;
					
					PointF64 screenPoint = mapView.geoToPixel(device.longitude, device.latitude);
					Bitmap bmp = getIndicatorBitmap(device, onBitmapDownloaded);

					if (bmp != null) {
						double dirInRad = Math.toRadians(device.heading);
						double sin = Math.abs(Math.sin(dirInRad));
						double cos = Math.abs(Math.cos(dirInRad));

						// Icons shrink as mapScale grows, clamped to [0.3, 1]; for example
						// mapScale 2 gives 0.5, then 0.375 after renormalising.
						float iconScale = (float)Math.min(Math.max(1d / mapView.mapScale, 0.3), 1);

						iconScale *= RENORMAL_SIZE_CAR_SCALE;

						float newBmpWidth = bmp.getWidth() * iconScale;
						float newBmpHeight = bmp.getHeight() * iconScale;

						// Axis-aligned box around the rotated icon; at heading 90 a 40x20 icon
						// becomes 20x40.
						int rotatedBitmapWidth = (int)(newBmpWidth * cos + newBmpHeight * sin);
						int rotatedBitmapHeight = (int)(newBmpWidth * sin + newBmpHeight * cos);

						Rect r = new Rect(
							(int)(screenPoint.x - rotatedBitmapWidth / 2f),
							(int)(screenPoint.y - rotatedBitmapHeight / 2f),
							(int)(screenPoint.x + rotatedBitmapWidth / 2f),
							(int)(screenPoint.y + rotatedBitmapHeight / 2f)
						);

						if (r.contains(x, y)) {
							touchedMarkerBounds = r;
							touchedDeviceInfo = device;
							// Returning true for ACTION_DOWN makes the view receive the rest of
							// the gesture.
							return true;
						}
					}
				}
				break;
							
			case MotionEvent.ACTION_UP:
				if (touchedDeviceInfo != null) {
					showBalloon(touchedDeviceInfo);
					
					if (onDeviceMarkerClickListener != null) {
						onDeviceMarkerClickListener.onMarkerClicked(touchedDeviceInfo);
					}
				}
			// ACTION_UP falls through to here, so both a release and a cancel clear the pressed
			// marker.
			case MotionEvent.ACTION_CANCEL:
				touchedDeviceInfo = null;
				touchedMarkerBounds = null;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (touchedMarkerBounds != null) {
					// Dragging off the marker cancels the pending click.
					if (!touchedMarkerBounds.contains(x, y)) {
						touchedMarkerBounds = null;
						touchedDeviceInfo = null;	
					}
				}
				break;
		}
		
		return touch;
	}
	
	@Override
	protected void onUpdate() {
		invalidate();
	}

	/**
	 * Reused on every frame to avoid allocating a Rect per marker per draw.
	 */
	private Rect deviceBounds;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		MapPreset preset = mapView.getPreset();
		if (preset == null || preset.levels == null) return;
		
		for (Map.Entry<Integer, DeviceListServiceOutput> entry : mData.entrySet()) {
			
			DeviceListServiceOutput device = entry.getValue();	
			int deviceId = device.deviceID;
			
			if (deviceId != selectedDeviceID && selectedDeviceID >= 0) continue;
			
			PointF64 screenPoint = mapView.geoToPixel(device.longitude, device.latitude);
			Bitmap bmp = getIndicatorBitmap(device, onBitmapDownloaded);
			
			if (bmp != null) {
				double dirInRad = Math.toRadians(device.heading);
				double sin = Math.abs(Math.sin(dirInRad));
				double cos = Math.abs(Math.cos(dirInRad));
				
				float iconScale = (float)Math.min(Math.max(1d / mapView.mapScale, 0.3), 1);
				iconScale *= RENORMAL_SIZE_CAR_SCALE;
				
				float newBmpWidth = bmp.getWidth() * iconScale;
				float newBmpHeight = bmp.getHeight() * iconScale;
				
				int rotatedBitmapWidth = (int)(newBmpWidth * cos + newBmpHeight * sin);
				int rotatedBitmapHeight = (int)(newBmpWidth * sin + newBmpHeight * cos);
				
				// Uses the unscaled bitmap size because the canvas is scaled about screenPoint,
				// which keeps the icon centred there after scaling.
				int realLeft = (int)(screenPoint.x - bmp.getWidth() / 2f);
				int realTop = (int)(screenPoint.y - bmp.getHeight() / 2f);
				
				deviceBounds.set(
						(int)(screenPoint.x - rotatedBitmapWidth / 2f),
						(int)(screenPoint.y - rotatedBitmapHeight / 2f),
						(int)(screenPoint.x + rotatedBitmapWidth / 2f),
						(int)(screenPoint.y + rotatedBitmapHeight / 2f)
				);
				
				// don't draw the icon if outside of bounds
				if (!deviceBounds.intersects(0, 0, getWidth(), getHeight())) continue;
				
				canvas.save();
				// Scaling and rotation both pivot on the marker's screen point; restore() undoes
				// them before the next device.
				canvas.scale(iconScale, iconScale, (float)screenPoint.x, (float)screenPoint.y);
				canvas.rotate(device.heading, (float)screenPoint.x, (float)screenPoint.y);
				canvas.drawBitmap(bmp, 
					realLeft, 
					realTop, 
				null);						
				canvas.restore();
			}

		}
	}
	
	private void showBalloon(DeviceListServiceOutput item) {
		balloonLayer.coordinate.longitude = item.longitude;
		balloonLayer.coordinate.latitude = item.latitude;
		int deviceID = item.deviceID;
		// The tag lets addDevices refresh this balloon with the device's newer data.
		balloonLayer.setTag(deviceID);
		
		// Format date
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		
		String dateString;
		if (item.datetimeLocal != null) {
			dateString = format.format(item.datetimeLocal);
		} else {
			dateString = "Date not available";
		}
		
		balloonLayer.setPosition();
		// Fills name, speed, street and time after setPosition(), then shows the balloon and
		// redraws the map.
		balloonLayer.setContent(item.name, item.speed + " KM/H", item.street, dateString);			
		balloonLayer.setVisibility(VISIBLE);
		mapView.redraw();
	}
	
}
