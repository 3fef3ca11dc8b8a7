package evvero.mobile.gis.maps.configs;

import evvero.mobile.gis.WebMercator;

/**
 * One tile zoom of a preset: its scale and where its 256-pixel tiles come from
 */
public class MapLevel {

	public final int zoom;
	public final MapScale scale;
	private final String mUrlTemplate;

	MapLevel(int zoom, String urlTemplate) {
		this.zoom = zoom;
		scale = new MapScale(1 / WebMercator.metresPerPixel(zoom));
		mUrlTemplate = urlTemplate;
	}

	/** Tells the tile sources apart, so that tiles of another source with the same zoom, x and y are not taken */
	public String sourceKey() {
		return Integer.toHexString(mUrlTemplate.hashCode());
	}

	public String tileUrl(int x, int y) {
		return mUrlTemplate.replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
	}
}
