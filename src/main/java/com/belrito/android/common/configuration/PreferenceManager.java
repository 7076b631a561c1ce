/*
 * Makes the preference database ready during construction, so callers never open it themselves.
 */
package com.belrito.android.common.configuration;

import android.content.Context;

/**
 * The application's key/value store: the preference database, opened when the manager is made.
 */
public class PreferenceManager extends PreferenceDatabaseAdapter
{
    public PreferenceManager(Context ctx)
    {
        super(ctx);
        open();
    }
}
