/*
 * Starts the reader SDK once per process, before any activity is created.
 */
package com.sollario.psreadersdk;

import android.app.Application;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;

/**
 * The SDK's own app: starts the SDK with the API key from the settings (values/settings.xml, which
 * also holds the content server's address). Its launcher is PSArchiveActivity.
 */
public class PSReaderApplication extends Application {

    private static final String TAG = "PS_" + PSReaderApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // The key is read from string resources. The callback only logs the start-up verdict, so
        // nothing waits for it.
        ReaderManager.init(this, getString(R.string.reader_api_key), verdict -> Log.i(TAG, "SDK started: " + verdict));
    }
}
