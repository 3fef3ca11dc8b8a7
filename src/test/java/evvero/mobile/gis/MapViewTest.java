/*
 * Tests MapView geometry and input against the offline preset copied from the assets. Level
 * ordinals map to zooms 6 to 18, and points are placed on the 256-pixel XYZ tile grid. Dragging,
 * animated zoom and a level-fitting rule are covered too. MapServerTest also uses the static
 * helpers (layout, loadOffline, copyAndLoadOffline, worldPixel) and the LON and LAT constants. The
 * preset-load callbacks arrive in the background, so loadOffline waits with
 * FleetServerSupport.waitFor.
 */
package evvero.mobile.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.MainApplication;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPreset;
import evvero.mobile.gis.maps.configs.MapPresetCollection;
import evvero.mobile.gis.maps.configs.MapPresetLevel;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MapViewTest {

	/**
	 * The point that most tests centre the map on.
	 */
	public static final double LON = 103.8, LAT = 1.29;

	Activity activity;
	MapView map;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity);
	}

	/**
	 * Measures with exact sizes and lays the view out at the origin. Without this the map has zero
	 * width and height.
	 */
	public static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** Loads the offline preset: null when the load failed */
	static MapPreset loadOffline() throws InterruptedException {
		// Stays null until a callback runs. It then holds a MapPreset, or a marker string on
		// failure, so the wait ends in both cases.
		final Object[] result = new Object[1];
		MapPresetCollection.loadOfflineInBackground(new MapPresetCollection.OnLoadPresetCompleteListener() {
			@Override
			public void onLoadPresetComplete(MapPresetCollection collection) {
				result[0] = collection.get(0);
			}

			@Override
			public void onLoadPresetFailed() {
				result[0] = "failed";
			}
		});
		FleetServerSupport.waitFor(() -> result[0] != null);
		// The failure marker becomes null for the caller.
		return result[0] instanceof MapPreset ? (MapPreset) result[0] : null;
	}

	public static MapPreset copyAndLoadOffline() throws InterruptedException {
		// Overwrite true restores the asset preset even if an earlier step replaced or deleted it.
		AssetsUtil.copy("internal", InternalStorage.getStorageDirectory(), true);
		return loadOffline();
	}

	/** Pixel of a point in the standard 256-pixel XYZ tile scheme at a zoom */
	public static double[] worldPixel(double lon, double lat, int zoom) {
		// The world is 256 times 2 to the zoom pixels wide, x is linear in longitude, and y uses
		// the Mercator term ln(tan φ + sec φ). For example, longitude 0 at zoom 0 gives x =
		// 180/360 × 256 = 128.
		double size = 256 * Math.pow(2, zoom);
		double phi = Math.toRadians(lat);
		return new double[] { (lon + 180) / 360 * size,
				(1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size };
	}

	@Test
	public void offlinePresetLoadsWithItsLevels() throws Exception {
		// With the preset file removed the offline load fails, and loadOffline returns null.
		new File(InternalStorage.getStorageDirectory(), "configs/preset.xml").delete();
		assertEquals(null, loadOffline());

		MapPreset preset = copyAndLoadOffline();
		assertEquals(13, preset.levels.size());
		GeoPoint point = new GeoPoint(LON, LAT);
		for (int i = 0; i < 13; i++) {
			MapPresetLevel level = preset.levels.get(i);
			assertEquals(i, level.ordinal);
			// Level i is zoom 6+i, and pixelsPerMetre is 256·2^zoom divided by 40075016.686. At
			// zoom 18 that is 67108864/40075016.686, about 1.6746.
			assertEquals(6 + i, level.GetLevelMap(point).zoom);
			assertEquals(256 * Math.pow(2, 6 + i) / 40075016.686, level.GetLevelMap(point).scale.pixelsPerMetre, 1e-9);
		}
		// The level's URL template is filled with zoom 18 and the given x=3 and y=4.
		assertEquals("http://www.geo-api.example/map/tiles/18/3/4.png", preset.levels.get(12).GetLevelMap(point).tileUrl(3, 4));
	}

	@Test
	public void goToCentresThePointAtTheLevelScale() throws Exception {
		layout(map, 400, 600);
		// presetLoaded is false until setPreset is called.
		assertFalse(map.presetLoaded);
		map.setPreset(copyAndLoadOffline());
		assertTrue(map.presetLoaded);

		map.goTo(LON, LAT, 12);
		// The centre point lands in the middle of the 400 by 600 view.
		PointF64 pixel = map.geoToPixel(LON, LAT);
		assertEquals(200, pixel.x, 1e-6);
		assertEquals(300, pixel.y, 1e-6);
		// mapScale is metres per pixel, the inverse of pixelsPerMetre. At zoom 18 that is about
		// 0.5972.
		assertEquals(40075016.686 / 256 / Math.pow(2, 18), map.mapScale, 1e-9);
		assertEquals(12, map.getCurrentLevelOrdinal());

		// An ordinal past the last level is clamped to 12.
		map.goTo(LON, LAT, 20);
		assertEquals(12, map.getCurrentLevelOrdinal());
		map.goTo(LON, LAT, 3);
		double scale = map.mapScale;
		// With a double argument, goTo keeps that scale instead of choosing a level, so the scale
		// and level 3 are unchanged while the centre moves.
		map.goTo(LON + 1, LAT, map.mapScale);
		assertEquals(scale, map.mapScale, 0);
		assertEquals(LON + 1, map.center.longitude, 0);
		assertEquals(3, map.getCurrentLevelOrdinal());
	}

	@Test
	public void pointIsPlacedOnTheTileGridAndDraggedToTheCentre() throws Exception {
		layout(map, 400, 600);
		map.setPreset(copyAndLoadOffline());
		map.goTo(LON, LAT, 12);
		final int[] drags = new int[2];
		map.setOnDragListener(new MapView.OnDragListener() {
			@Override
			public void onStartDrag(MapView mapView) {
				drags[0]++;
			}

			@Override
			public void onEndDrag(MapView mapView) {
				drags[1]++;
			}
		});

		double lon = 103.801, lat = 1.2905;
		// The expected pixel is the view centre plus the zoom-18 world-pixel difference between
		// the point and the map centre.
		double[] center = worldPixel(LON, LAT, 18), point = worldPixel(lon, lat, 18);
		PointF64 pixel = map.geoToPixel(lon, lat);
		assertEquals(200 + point[0] - center[0], pixel.x, 0.01);
		assertEquals(300 + point[1] - center[1], pixel.y, 0.01);

		long time = SystemClock.uptimeMillis();
		// Drags from the point's pixel to the view centre, which must report one drag start and
		// one drag end.
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) pixel.x, (float) pixel.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 250, 350, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200, 300, 0));
		assertEquals(1, drags[0]);
		assertEquals(1, drags[1]);
		// the pixel dragged to the centre went back to the same geo point (within float touch precision)
		assertEquals(lon, map.center.longitude, 1e-6);
		assertEquals(lat, map.center.latitude, 1e-6);
	}

	@Test
	public void zoomIsAnimatedAndReportedWhenDone() throws Exception {
		map.setPreset(copyAndLoadOffline());
		// Starts at level 5 so the zoom has a level to move to.
		map.goTo(LON, LAT, 5);
		final int[] updates = new int[1];
		map.setOnAfterUpdateListener(new MapView.OnFinishUpdateMapListener() {
			@Override
			public void onFinishUpdateMap(MapView mapView) {
				updates[0]++;
			}
		});
		// zoomIn is animated, so the level and the update count stay unchanged until the main
		// looper runs.
		map.zoomIn();
		assertEquals(5, map.getCurrentLevelOrdinal());
		assertEquals(0, updates[0]);
		// Once the one-second animation finishes, the level is 6, one update is reported, and the
		// scale is exactly level 6's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(6, map.getCurrentLevelOrdinal());
		assertEquals(1, updates[0]);
		assertEquals(1 / map.getPreset().levels.get(6).GetLevelMap(map.center).scale.pixelsPerMetre, map.mapScale, 0);
	}

	@Test
	public void fitRuleLevelShowsBothPoints() throws Exception {
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		// The map is as wide as the display and 100 pixels taller.
		layout(map, display.widthPixels, display.widthPixels + 100);
		map.setPreset(copyAndLoadOffline());
		double[][] points = { { 103.80, 1.28 }, { 103.86, 1.33 } };

		// MapActivity's rule for the history and all-devices views
		PointF64 metricSW = map.geoToMetric(points[0][0], points[0][1]);
		PointF64 metricNE = map.geoToMetric(points[1][0], points[1][1]);
		GeoPoint cgp = map.getProjection().metricToGeo(metricSW.x + (metricNE.x - metricSW.x) / 2,
				metricSW.y + (metricNE.y - metricSW.y) / 2);
		// The pixels per metre needed for the diagonal to fit the display width. The loop keeps
		// overwriting mapLevel, so it ends on the highest ordinal whose pixelsPerMetre is still
		// below that value.
		double scale = display.widthPixels / MathTools.computeDistance(metricSW, metricNE);
		int mapLevel = 0;
		for (MapPresetLevel level : map.getPreset().levels) {
			if (scale > level.GetLevelMap(cgp).scale.pixelsPerMetre) {
				mapLevel = level.ordinal;
			}
		}
		map.goTo(cgp.longitude, cgp.latitude, mapLevel);

		// The chosen level is neither the first nor the last, and both points must fall inside the
		// view.
		assertTrue(mapLevel > 0 && mapLevel < 12);
		for (double[] p : points) {
			PointF64 pixel = map.geoToPixel(p[0], p[1]);
			assertTrue(pixel.x >= 0 && pixel.x <= map.getWidth() && pixel.y >= 0 && pixel.y <= map.getHeight());
		}
		// one level closer the diagonal no longer fits the width
		map.goTo(cgp.longitude, cgp.latitude, mapLevel + 1);
		// At the next level the pixel distance between the two points exceeds the display width.
		PointF64 sw = map.geoToPixel(points[0][0], points[0][1]), ne = map.geoToPixel(points[1][0], points[1][1]);
		assertTrue(MathTools.computeDistance(sw, ne) > display.widthPixels);
	}
}
