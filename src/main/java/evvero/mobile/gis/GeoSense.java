package evvero.mobile.gis;

/**
 * Geo reference data read after the asset copy. The map needs none beyond its preset, which
 * MapPresetCollection reads when a map screen opens, so there is nothing to read here.
 */
public class GeoSense {

	public static void readData() {
	}
}
