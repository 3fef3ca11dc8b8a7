package evvero.mobile.gis;

import evvero.mobile.core.PointF64;

/**
 * Web Mercator (EPSG:3857): metric x east and y north in metres, on a sphere of radius 6378137
 */
public class WebMercator {

	public static final double RADIUS = 6378137;
	public static final double HALF_WORLD = Math.PI * RADIUS;
	public static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	public PointF64 geoToMetric(double longitude, double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return new PointF64(Math.toRadians(longitude) * RADIUS, Math.log(Math.tan(Math.PI / 4 + lat / 2)) * RADIUS);
	}

	public GeoPoint metricToGeo(double x, double y) {
		return new GeoPoint(Math.toDegrees(x / RADIUS), Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2));
	}

	/**
	 * Metres per tile pixel at a tile zoom
	 */
	public static double metresPerPixel(int zoom) {
		return 2 * HALF_WORLD / (TILE_SIZE * Math.pow(2, zoom));
	}
}
