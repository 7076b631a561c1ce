/*
 * Events the main screen sends to every tab fragment; an implementation may leave any of them
 * empty.
 */
package com.welmelin.android.common.tab;

/**
 * Events of the main screen that every tab fragment handles.
 */
public interface TabAdapter {

	void onTabSelected();

	void onTabUnselected();

	void onClear();

	void onRefresh();

	void onChangeViewOrientation(int orientation);
}
