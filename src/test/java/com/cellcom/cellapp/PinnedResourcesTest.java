/*
 * Checks under Robolectric that ids taken from several library R classes, and one raw numeric id,
 * resolve against the app's merged resources. Strings are compared by value, the app name by
 * comparing the app's R with a second R class, and an id and a style by entry name. A styleable is
 * checked by its attribute count, and a raw sound must open and yield at least one byte.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The R.java files of the first commit fix their ids; the compiled resources must answer them.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {

    /**
     * The application alone is enough, because every check only reads resources and none needs an
     * activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void givenRClassesReadTheirResources() throws Exception {
        assertEquals("/com.belrito.xsi-actions/",
                context.getString(com.belrito.android.xsilibrary.R.string.default_actions_path));
        assertEquals("v2.0", context.getString(com.belrito.android.xsilibrary.R.string.default_xsi_version));
        assertEquals(context.getString(R.string.app_name), context.getString(com.belrito.ums.R.string.app_name));
        assertEquals("up", context.getResources().getResourceEntryName(com.belrito.cpuinfo.R.id.up));
        assertEquals("AppTheme", context.getResources().getResourceEntryName(com.belrito.ums.R.style.AppTheme));

        // The returned array has one slot per attribute in the styleable's attr array, so a length
        // of 2 pins how many attributes TriangleView declares; recycle hands the array back once
        // it has been measured.
        TypedArray attrs = context.obtainStyledAttributes(com.belrito.cpuinfo.R.styleable.TriangleView);
        assertEquals(2, attrs.length());
        attrs.recycle();

        // the notification builders name the message sound by number
        try (InputStream sound = context.getResources().openRawResource(2131165189)) {
            assertTrue(sound.read() != -1);
        }
        assertEquals("message", context.getResources().getResourceEntryName(2131165189));
    }
}
