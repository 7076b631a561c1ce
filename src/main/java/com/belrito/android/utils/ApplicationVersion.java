/*
 * Both getters read the application's own PackageInfo and fall back to an empty string when it
 * can't be found.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The version name and build number of the installed application.
 */
public class ApplicationVersion {

	public static String getApplicationVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	public static String getApplicationBuild(Context context) {
		PackageInfo info = getPackageInfo(context);
		// versionCode is an int, so it is always set once the info exists; only versionName needs
		// the null check.
		return (info == null) ? "" : String.valueOf(info.versionCode);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
