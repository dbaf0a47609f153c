/*
 * Contract for laying a list of overlays on screen at one page position.
 */
package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import com.sollario.reader_sdk.component.object.content.MediaObject;

import java.util.List;

public interface IOverlayLoader {

    /**
     * Lays the overlays over page pageNumber (1 = left or only page, 2 = right page of a spread).
     */
    void load(int pageNumber, List<MediaObject> overlays);
}
