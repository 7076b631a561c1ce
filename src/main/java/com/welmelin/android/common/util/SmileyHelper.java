/*
 * Maps the text typed for each smiley to a Smiley holding its image resource id, filled from two
 * parallel resource arrays; the fill and every lookup lock the same map.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.belrito.android.common.chat.Smiley;
import com.cellcom.cellapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The smileys of the chat: the text typed for each (the keys) and its image, from the
 * smiley_keys and smiley_images resource arrays.
 */
public class SmileyHelper {

    private static final Map<String, Smiley> smileys = new HashMap<String, Smiley>();

    public static void initSmileysMap(Context context) {
        String[] keys = context.getResources().getStringArray(R.array.smiley_keys);
        TypedArray images = context.getResources().obtainTypedArray(R.array.smiley_images);
        synchronized (smileys) {
            for (int i = 0; i < keys.length; i++) {
                // Entries pair keys and images by index. A missing image gives id 0, and a
                // repeated key keeps the later image. Existing entries are never cleared.
                smileys.put(keys[i], new Smiley(keys[i], images.getResourceId(i, 0)));
            }
        }
        images.recycle();
    }

    /**
     * @return the smiley typed as the key, or null
     */
    public static Smiley findSimelyByKey(String key) {
        synchronized (smileys) {
            return smileys.get(key);
        }
    }
}
