/*
 * Toolbar whose colorize method applies one tint colour to the navigation icon, the overflow icon
 * and each menu item icon present at the time of the call. Icons set later stay untinted until
 * colorize runs again.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;

import com.welmelin.android.common.util.ResUtils;

/**
 * Toolbar that tints its navigation, overflow and menu item icons with the toolbar icon colour.
 */
public class ColorizedToolbar extends Toolbar {

    public ColorizedToolbar(Context context) {
        super(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Tints the icons now shown; run again after the menu or the navigation icon changes.
     */
    public void colorize() {
        // getToolbarIconTint gives a colour resource id, which is resolved to a colour here.
        int color = ContextCompat.getColor(getContext(), ResUtils.getToolbarIconTint());

        tint(getNavigationIcon(), color);
        tint(getOverflowIcon(), color);

        Menu menu = getMenu();
        // Covers only the items in the menu now; items added later are not tinted.
        for (int i = 0; i < menu.size(); i++) {
            tint(menu.getItem(i).getIcon(), color);
        }
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter does not tint other users of
            // the same resource; SRC_IN keeps the icon's shape and replaces its colour.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
