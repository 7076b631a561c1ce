/*
 * Stand-in for Crashlytics (the crash-reporting kit of Fabric, which can't be had here). It is a
 * kit Fabric can start; it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
