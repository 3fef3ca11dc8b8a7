package evvero.mobile.modules.offlinemap;

import evvero.mobile.modules.map.MapMenuItem;

public class OfflineMapMenuItem extends MapMenuItem {
}
