/*
 * Base for all screens here: every resume and every stop is reported to the application singleton,
 * so any subclass feeds the application's record of whether a screen is in front.
 */
package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base of the application's screens: tells the application when a screen comes to the front and
 * when it stops, which drives the idle (away) state and the background handling of calls.
 */
public abstract class ActivityBase extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityResume();
    }

    @Override
    protected void onStop() {
        // Reported before super.onStop(), so the application hears of the stop before the
        // framework finishes stopping the activity.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }
}
