/*
 * Holds one activity class, which is ReaderContainerActivity until setReaderActivity replaces it
 * with a subclass. The setter stores its argument as given, null included, and the getter returns
 * whatever was stored.
 */
package com.sollario.reader_sdk.component.misc;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;

/**
 * Which activity classes the SDK opens. A host app can put its own reader activity in place.
 */
public class PSClassManager {

    private Class<? extends ReaderContainerActivity> mReaderActivity = ReaderContainerActivity.class;

    public Class<? extends ReaderContainerActivity> getReaderActivity() {
        return mReaderActivity;
    }

    public void setReaderActivity(Class<? extends ReaderContainerActivity> readerActivity) {
        mReaderActivity = readerActivity;
    }
}
