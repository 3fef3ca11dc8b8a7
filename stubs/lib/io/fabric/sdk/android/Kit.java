// Stand-in for the Fabric/Crashlytics crash-reporting SDK (discontinued, not served): it reports nothing.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's Kit, this is not generic and declares no abstract methods.
 */
public abstract class Kit {
}
