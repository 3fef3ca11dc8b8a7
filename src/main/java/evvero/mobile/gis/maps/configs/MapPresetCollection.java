/*
 * Loads map presets from a preset XML file, either from internal storage or over HTTP, on a
 * background task, and reports the result to a listener in onPostExecute. parse creates one
 * MapPreset per preset element, and each level element adds a MapPresetLevel whose MapLevel uses
 * that preset's url template. Presets with no levels are dropped, and a file that yields none
 * fails the load.
 */
package evvero.mobile.gis.maps.configs;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.SDAsyncTask;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.service.HttpConnection;
import evvero.mobile.core.service.HttpConnectionInput;
import evvero.mobile.core.service.HttpConnectionResult;
import evvero.mobile.core.storage.InternalStorage;

/**
 * The map presets of a preset file:
 * {@code <presets><preset url="http://../{z}/{x}/{y}.png"><level ordinal="0" zoom="6"/>..</preset></presets>}
 */
public class MapPresetCollection {

	/**
	 * Exactly one of these is called per load, from onPostExecute.
	 */
	public interface OnLoadPresetCompleteListener {
		void onLoadPresetComplete(MapPresetCollection collection);

		void onLoadPresetFailed();
	}

	/**
	 * Resolved against InternalStorage.getStorageDirectory().
	 */
	private static final String OFFLINE_PATH = "configs/preset.xml";
	private static final String ONLINE_URL = "http://www.geo-api.example/map/preset.xml";

	private final List<MapPreset> mPresets = new ArrayList<MapPreset>();

	/**
	 * No range check; an index outside the list throws IndexOutOfBoundsException.
	 */
	public MapPreset get(int index) {
		return mPresets.get(index);
	}

	public static void loadOfflineInBackground(OnLoadPresetCompleteListener listener) {
		// A null url selects the offline file inside loadInBackground.
		loadInBackground(null, listener);
	}

	public static void loadOnlineInBackground(OnLoadPresetCompleteListener listener) {
		loadInBackground(ONLINE_URL, listener);
	}

	private static void loadInBackground(final String url, final OnLoadPresetCompleteListener listener) {
		new SDAsyncTask<Void, Void, MapPresetCollection>() {
			@Override
			protected MapPresetCollection doInBackground(Void... params) {
				try {
					// Any exception from reading or parsing, including the IOExceptions thrown by
					// parse, is logged and becomes null, which onPostExecute reports as
					// onLoadPresetFailed.
					return url == null ? readOffline() : readOnline(url);
				} catch (Exception e) {
					SDLogger.printStackTrace(e, "Load map preset " + (url == null ? OFFLINE_PATH : url));
					return null;
				}
			}

			@Override
			protected void onPostExecute(MapPresetCollection collection) {
				if (collection != null) {
					listener.onLoadPresetComplete(collection);
				} else {
					listener.onLoadPresetFailed();
				}
			}
		}.executeTask();
	}

	private static MapPresetCollection readOffline() throws Exception {
		// The finally block closes the file even when parse throws.
		InputStream in = new FileInputStream(new File(InternalStorage.getStorageDirectory(), OFFLINE_PATH));
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	private static MapPresetCollection readOnline(final String url) throws Exception {
		HttpConnectionResult result = new HttpConnection(new HttpConnectionInput() {
			public String getURL() { return url; }
		}).execute();
		// A connection failure is rethrown so doInBackground logs it and reports failure;
		// otherwise the whole body is parsed.
		if (result.exception != null) throw result.exception;
		return parse(new ByteArrayInputStream(result.data));
	}

	private static MapPresetCollection parse(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		MapPresetCollection collection = new MapPresetCollection();
		// preset is non-null only between a preset start tag and its end tag, so level elements
		// outside a preset are skipped.
		MapPreset preset = null;
		String url = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "preset".equals(parser.getName())) {
				preset = new MapPreset();
				// Kept for every level of this preset, since each level builds its own MapLevel
				// from it.
				url = parser.getAttributeValue(null, "url");
				if (url == null) {
					throw new IOException("Map preset without url");
				}
			} else if (event == XmlPullParser.START_TAG && "level".equals(parser.getName()) && preset != null) {
				// A missing ordinal or zoom gives null, parseInt throws NumberFormatException, and
				// the whole load fails.
				int ordinal = Integer.parseInt(parser.getAttributeValue(null, "ordinal"));
				int zoom = Integer.parseInt(parser.getAttributeValue(null, "zoom"));
				// Ordinals must run 0, 1, 2… in document order. For example, ordinal 0 followed by
				// 2 throws "Level ordinal 2 out of order", which keeps levels.get(i).ordinal == i.
				if (ordinal != preset.levels.size()) {
					throw new IOException("Level ordinal " + ordinal + " out of order");
				}
				preset.levels.add(new MapPresetLevel(ordinal, new MapLevel(zoom, url)));
			} else if (event == XmlPullParser.END_TAG && "preset".equals(parser.getName())) {
				// A preset with no level elements is discarded, not added.
				if (!preset.levels.isEmpty()) {
					collection.mPresets.add(preset);
				}
				preset = null;
			}
		}
		// Empty result is an error, so listeners never receive a collection where get(0) fails.
		if (collection.mPresets.isEmpty()) {
			throw new IOException("No map preset");
		}
		return collection;
	}
}
