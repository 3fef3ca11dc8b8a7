// Stand-in for the Fabric/Crashlytics crash-reporting SDK (discontinued, not served): it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Unlike the Fabric class, this has no static calls such as logException.
 */
public class Crashlytics extends Kit {
}
