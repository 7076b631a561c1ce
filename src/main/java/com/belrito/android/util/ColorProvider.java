/*
 * Resolves the calling screen's named colour resources to ARGB ints through
 * ContextCompat.getColor. Nothing is cached: each call reads the resource again for the Context
 * given. A Context with a different configuration can therefore return a different value for the
 * same getter.
 */
package com.belrito.android.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.belrito.android.calling.R;

public class ColorProvider {
    public int getPrimaryButton(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
    }

    public int getPrimarySeparator(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimarySeparator);
    }

    public int getMenuCellSelected(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallMenuCellSelected);
    }

    public int getSecondaryBackground(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSecondaryBackground);
    }

    public int getSymbolicGray(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSymbolicGray);
    }


    /**
     * Package-private from here down, so only classes in com.belrito.android.util can call these
     * getters.
     */
    int getContentBackground(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallContentBackground);
    }

    int getSeparators(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSeparators);
    }

    int getPrimaryButtonReverse(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallPrimaryButtonReverse);
    }

    int getSecondaryContentText(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.CallSecondaryContentText);
    }

    int getTransparentWhiteOverlay(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_transparent_white_overlay);
    }

    int getCallTransparentOverlay(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_transparent_overlay);
    }

    int getTransparent(Context ctx) {
        // The platform's fully transparent colour, not one of this module's resources.
        return ContextCompat.getColor(ctx, android.R.color.transparent);
    }

    int get10PercentBlack(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_10_percent_black);
    }

    int get25PercentBlack(Context ctx) {
        return ContextCompat.getColor(ctx, R.color.call_25_percent_black);
    }

}
