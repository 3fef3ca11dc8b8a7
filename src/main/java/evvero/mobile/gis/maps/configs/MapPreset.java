package evvero.mobile.gis.maps.configs;

import java.util.ArrayList;
import java.util.List;

public class MapPreset {

	/** Ordered from the most zoomed out to the most detailed, levels.get(i).ordinal == i */
	public List<MapPresetLevel> levels = new ArrayList<MapPresetLevel>();
}
