/*
 * Holds a Context only to read the display metrics used for dp conversion.
 */
package com.belrito.android.view;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes for views that are built in code.
 */
public class DrawableGenerator {

    private Context context;

    public DrawableGenerator(Context context) {
        this.context = context;
    }

    /**
     * Returns the given size in dp as pixels of this device, rounded to the nearest pixel.
     */
    public int toPx(int dp) {
        // At density 1.5, 3 dp is 4.5 px, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
