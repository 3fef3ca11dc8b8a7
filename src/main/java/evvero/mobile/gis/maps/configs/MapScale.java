package evvero.mobile.gis.maps.configs;

public class MapScale {

	/** Screen pixels per metric metre */
	public final double pixelsPerMetre;

	MapScale(double pixelsPerMetre) {
		this.pixelsPerMetre = pixelsPerMetre;
	}
}
