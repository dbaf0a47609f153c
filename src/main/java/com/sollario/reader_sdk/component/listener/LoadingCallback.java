/*
 * PSMenuHelper.setupAdapter calls loaded(true) after filling a menu list, or calls failed with the
 * exception it has already reported.
 */
package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

public interface LoadingCallback
{
    void loaded(boolean launched);

    void failed(ContentException exception);
}
