/*
 * Base activity that ensures the SDK singleton exists before creation and keeps it for subclasses.
 */
package com.sollario.reader_sdk.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.reader_sdk.ReaderManager;

/**
 * Base of the SDK's activities. ReaderManager gives every BaseActivity the config's layout
 * direction when it is created.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected ReaderManager mReaderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the process died the SDK is renewed before restored fragments use it
        ReaderManager.checkReaderManagerAlive(getApplication());
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so subclasses can use mReaderManager from their own onCreate
        // on.
        mReaderManager = ReaderManager.getInstance();
    }

    public abstract int getLayout();

    /**
     * Empty hooks; subclasses override the ones they need.
     */
    public void setupArguments() {
    }

    public void setupViews() {
    }
}
