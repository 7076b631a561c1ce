/*
 * Speaks a text through a view only when accessibility is enabled; any null argument makes the
 * call do nothing.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {

	/**
	 * Announces the text through the view when accessibility services are on.
	 */
	public static void announceForAccessibilityCompat(Context context, View view, CharSequence text) {
		if (context == null || view == null || text == null) {
			return;
		}
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// A missing manager counts as accessibility being off.
		if (manager != null && manager.isEnabled()) {
			view.announceForAccessibility(text);
		}
	}
}
