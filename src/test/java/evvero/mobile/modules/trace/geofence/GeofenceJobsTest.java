/*
 * Checks that a geofence deleted from its map balloon leaves both the map layer and the server.
 * The test adds a zone through the service, opens the map for device 101 and waits until the
 * geofence layer lists it. It then taps the zone's centre, checks the balloon's text and position,
 * and deletes through the balloon's confirmation. The helpers find layer data, direct children and
 * text views, and send a synthetic tap.
 */
package evvero.mobile.modules.trace.geofence;

import static evvero.mobile.FleetServerSupport.fetch;
import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.PointF64;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.geofence.service.GeofenceAddService;
import evvero.mobile.modules.trace.geofence.service.GeofenceAddServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListService;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {

	/**
	 * Used both to create the zone and to find the pixel to tap, so the tap lands on the zone's
	 * centre.
	 */
	static final double LON = 103.80, LAT = 1.30;

	TraceSharedDataProvider provider;

	@Before
	public void setUp() throws Exception {
		provider = FleetServerSupport.signIn();
		AssetsUtil.copy("internal", InternalStorage.getStorageDirectory(), true);
	}

	@Test
	public void geofenceDeletedFromItsBalloonLeavesServerAndMap() throws Exception {
		Date now = new Date();
		// The zone lasts one day and has radius 300, which the balloon later shows as "300 m".
		int id = fetch(new GeofenceAddService(new GeofenceAddServiceInput(101, "Test zone", now,
				new Date(now.getTime() + 86400000L), false, "", "", LON, LAT, 300))).getChildAtIndex(0).geofenceID;
		provider.selectedMenuDeviceID = 101;
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		MapView map = controller.get().findViewById(R.id.MapView);
		GeofenceLayer layer = child(map, GeofenceLayer.class);
		// Preset loading and the layer's zone data arrive asynchronously; tapping earlier could
		// miss the zone.
		waitFor(() -> map.presetLoaded && layer.getVisibility() == View.VISIBLE && listed(layer, id));

		// The map is centred on the zone at level 12 before its centre is converted to a screen
		// pixel.
		map.goTo(LON, LAT, 12);
		PointF64 centre = map.geoToPixel(LON, LAT);
		tap(map, (float) centre.x, (float) centre.y);
		GeofenceBalloonLayer balloon = child(map, GeofenceBalloonLayer.class);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("SGX 1234 A", text(balloon, R.id.textview_title));
		assertEquals("300 m", text(balloon, R.id.textview_range));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
		View box = balloon.findViewById(R.id.layout_trace_balloon);
		// The pixel is taken again after the layout pass, so it matches the map's current state.
		centre = map.geoToPixel(LON, LAT);
		// The box midpoint is an integer division, so a 1-pixel tolerance is allowed. The box
		// bottom must sit exactly on the centre's row.
		assertEquals((int) centre.x, (box.getLeft() + box.getRight()) / 2, 1); // above the circle's centre
		assertEquals((int) centre.y, box.getBottom());

		balloon.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the balloon is hidden and layer.data no longer holds the id.
		waitFor(() -> balloon.getVisibility() != View.VISIBLE && !listed(layer, id));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Success", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
		for (GeofenceListServiceOutput g : fetch(new GeofenceListService(new GeofenceListServiceInput(101))).childs)
			assertTrue(g.geofenceID != id);
		controller.pause().stop().destroy();
	}

	/**
	 * Scans the layer's current data; true on the first matching id.
	 */
	static boolean listed(GeofenceLayer layer, int id) {
		for (GeofenceListServiceOutput g : layer.data)
			if (g.geofenceID == id) return true;
		return false;
	}

	/**
	 * Searches direct children only and returns the first match. If none is found it throws
	 * AssertionError so the failure reads as a test failure.
	 */
	static <T> T child(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++)
			if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
		throw new AssertionError("no " + type.getSimpleName());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a down event and then an up event 50 ms later at the same point straight to the view.
	 */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
