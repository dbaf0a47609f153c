/*
 * Contract for getting a page's overlay list asynchronously, with the result and any error
 * delivered through the listener's deliverContent and failed.
 */
package com.sollario.reader_sdk.component.reader.overlays.medialoader;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

public interface IMediaLoader {

    /**
     * Delivers the page's overlays: those already on the page, or else its overlay feed parsed.
     */
    void loadMediaObjects(ReaderPage page, IContentManager.IContentListListener<List<MediaObject>> listener);
}
