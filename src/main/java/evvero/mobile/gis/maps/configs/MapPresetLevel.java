package evvero.mobile.gis.maps.configs;

import evvero.mobile.gis.GeoPoint;

public class MapPresetLevel {

	public int ordinal;
	private final MapLevel mLevelMap;

	MapPresetLevel(int ordinal, MapLevel levelMap) {
		this.ordinal = ordinal;
		mLevelMap = levelMap;
	}

	public MapLevel GetLevelMap(GeoPoint point) {
		return mLevelMap;
	}
}
