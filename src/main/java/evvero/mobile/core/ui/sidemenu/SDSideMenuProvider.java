/*
 * Holds the single static item list that every side menu layout displays.
 */
package evvero.mobile.core.ui.sidemenu;

import java.util.ArrayList;

public class SDSideMenuProvider {
	public static final ArrayList<SDSideMenuItem> items = new ArrayList<SDSideMenuItem>();
}
