/*
 * Static, app-wide mutable values read and written from anywhere: a default current position and
 * country code, and a map preset that stays null until assigned.
 */
package evvero.mobile.sdwebtrace;

import evvero.mobile.gis.maps.configs.MapPreset;

public class SDBlackboard {

    public static double currentLongitude = 103.80729837373376;
    public static double currentLatitude = 1.2894823898199825;
    public static String currentCountryCode = "sg";

    public static MapPreset preset;

}
