/*
 * Rebuilds the side menu's shared item list, `SDSideMenuProvider.items`, from static state. The
 * device-selection item and the placeholder and loading items are single instances that every
 * rebuild reuses. The other items are created anew on each reload. Callers first set the two
 * visibility flags or the selection item's state through the setters, then call reload. A flag
 * change has no visible effect until that reload. The history items that the side menu layout
 * inserts are dropped by every reload, so the layout must insert them again afterwards.
 */
package evvero.mobile.sdwebtrace;

import evvero.mobile.core.ui.sidemenu.SDSideMenuHeader;
import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuProvider;
import evvero.mobile.modules.offlinemap.OfflineMapMenuItem;
import evvero.mobile.modules.trace.login.LogoutMenuItem;
import evvero.mobile.modules.trace.morehistory.MoreHistoryMenuItem;
import evvero.mobile.modules.trace.profile.ProfileMenuItem;
import evvero.mobile.modules.trace.speeding.SpeedingMenuItem;
import evvero.mobile.modules.trace.statistics.StatisticsMenuItem;
import evvero.mobile.modules.trace.tow.TowCarMenuItem;
import evvero.mobile.sdwebtrace.SDWebtraceDeviceSelectionMenuItem.OnMenuDeviceItemClickListener;

public class SDWebtraceMenuItemProvider {
	/**
	 * The same selection item is put back on every reload, so the device ID, click listener and
	 * enabled state set through the setters survive each rebuild.
	 */
	private static SDWebtraceDeviceSelectionMenuItem deviceSelection = new SDWebtraceDeviceSelectionMenuItem();
	private static NoDeviceSelectedMenuItem noDeviceSelectedMenuItem = new NoDeviceSelectedMenuItem();
	private static LoadingIndicatorMenuItem loadingIndicatorMenuItem = new LoadingIndicatorMenuItem();
	/**
	 * Read only by reload. Setting this or showLoading changes nothing on screen until the next
	 * reload.
	 */
	private static boolean noSelectedDeviceVisible;
	private static boolean showLoading;

	/**
	 * Registers fourteen item classes with `SDSideMenuItem`. `DeviceHistoryMenuItem` is in the
	 * list although reload never adds one, because the side menu layout inserts those items
	 * itself.
	 */
	public static void init() {
		SDSideMenuItem.addTypeCount(SDSideMenuHeader.class);
		SDSideMenuItem.addTypeCount(LogoutMenuItem.class);
		SDSideMenuItem.addTypeCount(OfflineMapMenuItem.class);
		SDSideMenuItem.addTypeCount(ProfileMenuItem.class);
		SDSideMenuItem.addTypeCount(TowCarMenuItem.class);
		SDSideMenuItem.addTypeCount(SpeedingMenuItem.class);
		SDSideMenuItem.addTypeCount(SDWebtraceDeviceSelectionMenuItem.class);
		SDSideMenuItem.addTypeCount(DeviceHistoryMenuItem.class);
		SDSideMenuItem.addTypeCount(NoDeviceSelectedMenuItem.class);
		SDSideMenuItem.addTypeCount(LoadingIndicatorMenuItem.class);
		SDSideMenuItem.addTypeCount(MoreHistoryMenuItem.class);
		SDSideMenuItem.addTypeCount(CurrentCarPositionMenuItem.class);
		SDSideMenuItem.addTypeCount(StatusInfoMenuItem.class);
		SDSideMenuItem.addTypeCount(StatisticsMenuItem.class);
	}

	public static void setCurrentDeviceID(int deviceID) {
		deviceSelection.setSelectedDeviceID(deviceID);
	}

	public static void setDeviceItemClickListener(OnMenuDeviceItemClickListener listener) {
		deviceSelection.setOnMenuDeviceItemClickListener(listener);
	}

	public static void setDeviceSelectionEnabled(boolean enabled) {
		deviceSelection.setDeviceSelectionEnabled(enabled);
	}

	public static void setNoSelectedDeviceVisible(boolean enabled) {
		noSelectedDeviceVisible = enabled;
	}

	public static void setShowLoading(boolean enabled) {
		showLoading = enabled;
	}

	/**
	 * Clears the list, then appends items in a fixed order. The first four entries always fill
	 * indices 0 to 3: the header, device selection, current position and status info. The side
	 * menu layout relies on this when it inserts history items at index 4. The method is
	 * synchronized on the class, so two reloads cannot interleave their adds.
	 */
	synchronized public static void reload(String country) {
		// header
		SDSideMenuProvider.items.clear();
		SDSideMenuProvider.items.add(new SDSideMenuHeader("TRACK VEHICLE"));
		SDSideMenuProvider.items.add(deviceSelection);
		SDSideMenuProvider.items.add(new CurrentCarPositionMenuItem());
		SDSideMenuProvider.items.add(new StatusInfoMenuItem());

		// When shown, the placeholder and loading items come right after the first four entries.
		// History items inserted at index 4 later push them further down.
		if (noSelectedDeviceVisible) {
			SDSideMenuProvider.items.add(noDeviceSelectedMenuItem);
		}
		if (showLoading) {
			SDSideMenuProvider.items.add(loadingIndicatorMenuItem);
		}
		SDSideMenuProvider.items.add(new MoreHistoryMenuItem());
		SDSideMenuProvider.items.add(new StatisticsMenuItem());

		SDSideMenuProvider.items.add(new SDSideMenuHeader("SETTINGS"));
		SDSideMenuProvider.items.add(new TowCarMenuItem());
		SDSideMenuProvider.items.add(new SpeedingMenuItem());
		SDSideMenuProvider.items.add(new ProfileMenuItem());
		SDSideMenuProvider.items.add(new LogoutMenuItem());

		SDSideMenuProvider.items.add(new SDSideMenuHeader("OFFLINE MAPS"));
		SDSideMenuProvider.items.add(new OfflineMapMenuItem());
	}
}
