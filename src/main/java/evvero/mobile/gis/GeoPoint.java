/*
 * Plain longitude and latitude pair; the constructor takes longitude first.
 */
package evvero.mobile.gis;

public class GeoPoint {

	public double longitude;
	public double latitude;

	public GeoPoint() {
	}

	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
