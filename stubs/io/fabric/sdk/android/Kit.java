/*
 * Stand-in for a Fabric kit (the Fabric crash-reporting SDK can't be had here): a part that Fabric
 * starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
