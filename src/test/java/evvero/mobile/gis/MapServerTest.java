/*
 * Renders MapView into a bitmap with native graphics and reads the centre pixel to tell which tile
 * was drawn. It checks that the online preset and its tiles come from the server. A tile already
 * in the cache folder must be drawn instead of a new download. After a switch to a preset with
 * another tile URL, the first source's tiles must not be reused, whether held in memory or on
 * disk. The position and layout helpers come from MapViewTest.
 */
package evvero.mobile.gis;

import static evvero.mobile.gis.MapViewTest.LAT;
import static evvero.mobile.gis.MapViewTest.LON;
import static evvero.mobile.gis.MapViewTest.layout;
import static evvero.mobile.gis.MapViewTest.worldPixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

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
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPreset;
import evvero.mobile.gis.maps.configs.MapPresetCollection;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapServerTest {

	/**
	 * The colour the centre pixel takes once a tile served by the test server is drawn.
	 */
	static final int SERVER_TILE = 0xFFF2EFE9;

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.reset();
	}

	/**
	 * Draws the whole view into a new ARGB bitmap. Real pixel values need the NATIVE graphics mode
	 * set on the class.
	 */
	static int centrePixel(MapView map) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
	}

	/**
	 * Tiles load in the background, so the test polls until the centre pixel shows the expected
	 * colour.
	 */
	static void waitForPixel(final MapView map, final int colour) throws InterruptedException {
		FleetServerSupport.waitFor(() -> centrePixel(map) == colour);
	}

	/**
	 * Layout comes before goTo so the view has a size and a centre. Level ordinal 12 is used.
	 */
	static MapView showMap(Activity activity, MapPreset preset) {
		MapView map = new MapView(activity);
		layout(map, 200, 200);
		map.setPreset(preset);
		map.goTo(LON, LAT, 12);
		return map;
	}

	@Test
	public void onlinePresetAndTilesComeFromTheServerAndTilesAreCached() throws Exception {
		final MapPreset[] preset = new MapPreset[1];
		MapPresetCollection.loadOnlineInBackground(new MapPresetCollection.OnLoadPresetCompleteListener() {
			@Override
			public void onLoadPresetComplete(MapPresetCollection collection) {
				preset[0] = collection.get(0);
			}

			@Override
			public void onLoadPresetFailed() {
			}
		});
		FleetServerSupport.waitFor(() -> preset[0] != null);
		assertEquals(13, preset[0].levels.size());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = showMap(activity, preset[0]);
		// Right after goTo no server tile has been drawn yet.
		assertTrue(centrePixel(map) != SERVER_TILE);
		waitForPixel(map, SERVER_TILE);

		// a new map draws the file in the cache, not a new download
		double[] pixel = worldPixel(LON, LAT, 18);
		// The cache path is tiles/, then the level's source key, then zoom/x/y.png. Level 12 is
		// zoom 18, and x and y are the zoom-18 world pixel divided by 256. A red PNG is written
		// over that cached tile.
		File tile = new File(CacheStorage.getStorageDirectory(), "tiles/" + preset[0].levels.get(12).GetLevelMap(null).sourceKey()
				+ "/18/" + (int) (pixel[0] / 256) + "/" + (int) (pixel[1] / 256) + ".png");
		Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(tile);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A new map on the same preset shows red, so it draws the file in the cache rather than
		// downloading the tile again.
		waitForPixel(showMap(activity, preset[0]), Color.RED);
	}

	@Test
	public void anotherTileSourceIsNotDrawnWithTheTilesOfTheFirst() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = showMap(activity, MapViewTest.copyAndLoadOffline());
		waitForPixel(map, SERVER_TILE);

		// the same zoom, x and y from a source that the server doesn't have
		File preset = new File(InternalStorage.getStorageDirectory(), "configs/preset.xml");
		FileOutputStream out = new FileOutputStream(preset);
		// The new preset has a single level at zoom 18 and a tile URL the server has no tiles for.
		// A server-coloured centre would mean tiles of the first source were reused.
		out.write(("<presets><preset url=\"http://www.geo-api.example/map/other/{z}/{x}/{y}.png\">"
				+ "<level ordinal=\"0\" zoom=\"18\"/></preset></presets>").getBytes());
		out.close();
		MapPreset other = MapViewTest.loadOffline();
		map.setPreset(other);
		MapView newMap = showMap(activity, other);
		// Each of the 25 rounds idles the main looper and sleeps 20 ms, giving any background load
		// time to finish and be drawn.
		for (int i = 0; i < 25; i++) { // neither the tiles in memory nor those on disk
			assertTrue(centrePixel(map) != SERVER_TILE && centrePixel(newMap) != SERVER_TILE);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
