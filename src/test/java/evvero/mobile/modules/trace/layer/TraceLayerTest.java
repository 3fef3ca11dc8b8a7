/*
 * Tests the trace layer's drawing, tapping and heading handling on a MapView built by hand. A
 * plain Activity hosts a map holding a TraceLayer and its TraceBalloonLayer. MapViewTest helpers
 * lay it out at 400 by 600 and load the offline preset. One moving device is added, its expected
 * screen pixel is derived from world-pixel coordinates, and the test waits for the icon colour to
 * appear there. It then checks the icon file, taps the marker and checks the balloon's placement.
 */
package evvero.mobile.modules.trace.layer;

import static evvero.mobile.gis.MapViewTest.LAT;
import static evvero.mobile.gis.MapViewTest.LON;
import static evvero.mobile.gis.MapViewTest.copyAndLoadOffline;
import static evvero.mobile.gis.MapViewTest.layout;
import static evvero.mobile.gis.MapViewTest.worldPixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.MainApplication;
import evvero.mobile.core.storage.CacheStorage;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.VehicleIconDb;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TraceLayerTest {

	/**
	 * The ARGB value expected at the marker's pixel once its icon is drawn.
	 */
	static final int MOVING_GREEN = 0xFF2E9E3E;

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.reset();
		// Empties the icon bitmap cache so the first draw must fetch the icon again, which is what
		// the file check relies on.
		VehicleIconDb.getInstance().bitmapCache.clear();
	}

	@Test
	public void deviceMarkerIsDrawnAtItsPositionAndOpensItsBalloon() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MapView map = new MapView(activity);
		TraceBalloonLayer balloon = new TraceBalloonLayer(activity);
		// Starts invisible so the later visibility check shows the tap opened it.
		balloon.setVisibility(View.INVISIBLE);
		TraceLayer layer = new TraceLayer(activity);
		layer.balloonLayer = balloon;
		map.addLayer(layer);
		map.addLayer(balloon);
		layout(map, 400, 600);
		map.setPreset(copyAndLoadOffline());
		map.goTo(LON, LAT, 12);

		DeviceListServiceOutput device = new DeviceListServiceOutput();
		device.deviceID = 101;
		device.name = "SGX 1234 A";
		device.vehicleType = "car";
		device.deviceStatus = DeviceListServiceOutput.MOVING;
		device.longitude = 103.801;
		device.latitude = 1.2905;
		ArrayList<DeviceListServiceOutput> devices = new ArrayList<DeviceListServiceOutput>();
		devices.add(device);
		layer.addDevices(devices);

		double[] center = worldPixel(LON, LAT, 18), position = worldPixel(device.longitude, device.latitude, 18);
		// 200 and 300 are half the 400 by 600 layout, where the map centre lies. The device's
		// offset from the centre in level-18 world pixels is added and rounded. For example, a
		// world x 12.4 pixels east of the centre gives x = round(212.4) = 212.
		final int x = (int) Math.round(200 + position[0] - center[0]);
		final int y = (int) Math.round(300 + position[1] - center[1]);
		// the first draw asks for the icon, which arrives from the server and is kept as a file
		FleetServerSupport.waitFor(() -> screenshot(map).getPixel(x, y) == MOVING_GREEN);
		assertTrue(new File(CacheStorage.getStorageDirectory(), "car_moving_m.png").exists());
		// A pixel 20 to the left must not match, so the colour is confined near the marker and
		// does not fill the view.
		assertTrue(screenshot(map).getPixel(x - 20, y) != MOVING_GREEN);

		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, balloon.getVisibility());
		TextView title = (TextView) balloon.findViewById(R.id.textview_title);
		assertEquals("SGX 1234 A", title.getText().toString());
		View body = (View) title.getParent();
		// The balloon body must be centred on the marker with its bottom on the marker's row,
		// within 1 pixel.
		assertEquals(x, body.getLeft() + body.getWidth() / 2, 1);
		assertEquals(y, body.getBottom(), 1);
	}

	@Test
	public void aVehicleStandingStillKeepsItsHeading() {
		TraceLayer layer = new TraceLayer(Robolectric.buildActivity(Activity.class).setup().get());
		// Both records share an id and position; only moving has a heading.
		DeviceListServiceOutput moving = new DeviceListServiceOutput(), standing = new DeviceListServiceOutput();
		moving.deviceID = standing.deviceID = 101;
		moving.longitude = standing.longitude = 103.801;
		moving.latitude = standing.latitude = 1.2905;
		moving.heading = 90;
		layer.addDevice(moving);
		layer.addDevice(standing); // the server sends heading 0 for a vehicle that has not moved
		// addDevice writes the earlier heading into the incoming object, which stays at 90 instead
		// of the default 0.
		assertEquals(90, standing.heading);
	}

	/**
	 * Draws the whole map into a new ARGB_8888 bitmap on each call, so each waitFor poll sees the
	 * latest frame.
	 */
	static Bitmap screenshot(MapView map) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}
}
