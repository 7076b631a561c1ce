/*
 * Pairs the text a user types with the drawable resource shown in its place, both fixed when the
 * object is made.
 */
package com.belrito.android.common.chat;

/**
 * A smiley: the text typed for it and the image shown instead.
 */
public class Smiley {

    private final String key;
    private final int drawableResId;

    public Smiley(String key, int drawableResId) {
        this.key = key;
        this.drawableResId = drawableResId;
    }

    public String getKey() {
        return key;
    }

    public int getDrawableResId() {
        return drawableResId;
    }
}
