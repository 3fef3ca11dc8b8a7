package evvero.mobile.gis.maps.configs;

public class MapScale {

	/** Screen pixels per metric metre, despite the name */
	public final double scaleMeterPerPixel;

	MapScale(double pixelsPerMetre) {
		scaleMeterPerPixel = pixelsPerMetre;
	}
}
