// Stand-in for the Fabric/Crashlytics crash-reporting SDK (discontinued, not served): it reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
