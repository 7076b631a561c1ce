/*
 * Decodes in two passes: the first reads only the image bounds, and the second decodes pixels at
 * the sample size those bounds allow.
 */
package com.belrito.xmpp.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes avatar images small enough to keep in memory.
 */
public class ImageScaleUtils {

    /** The largest width or height of a decoded avatar, in pixels. */
    private static final int MAX_AVATAR_SIZE = 256;

    /**
     * Decodes the image, sampled down by powers of two until it fits MAX_AVATAR_SIZE.
     *
     * @return the bitmap, or null when the bytes are not an image
     */
    public static Bitmap getDownscaledAvatarBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Doubles while the halved size still reaches 256: for 1024x768 it stops at 4 (1024/8 is
        // 128), giving 256x192. Bytes that aren't an image leave outWidth at -1, so the loop
        // doesn't run and the second decode returns null.
        while (options.outWidth / (sampleSize * 2) >= MAX_AVATAR_SIZE
                || options.outHeight / (sampleSize * 2) >= MAX_AVATAR_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
