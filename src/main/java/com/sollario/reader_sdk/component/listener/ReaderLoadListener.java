/*
 * Tells a caller that the reader finished loading, or why it failed, as a ContentException.
 */
package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

public interface ReaderLoadListener
{
    void loaded();

    void failed(ContentException exception);
}
