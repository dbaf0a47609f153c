/*
 * Gives static access to a private SharedPreferences file named by INTERNAL_PREFS, reached through
 * ReaderManager's application context. ReaderManager must therefore be set up before either method
 * is called.
 */
package com.sollario.reader_sdk.component.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.reader_sdk.ReaderManager;

/**
 * The SDK's own settings, kept apart from the host app's and the user's preferences.
 */
public class ReaderPreferences
{
    private static final String INTERNAL_PREFS = "internal_preferences";

    public static SharedPreferences getInternalPrefs()
    {
        return ReaderManager.getInstance().getApplicationContext().getSharedPreferences(INTERNAL_PREFS, Context.MODE_PRIVATE);
    }

    public static void addInternalPref(String key, boolean value)
    {
        // apply writes to disk in the background, but later reads through getInternalPrefs see the
        // new value at once.
        getInternalPrefs().edit().putBoolean(key, value).apply();
    }
}
