/*
 * Gives a page collection its edition guid, which is simply its own id.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * A collection of pages known by its edition guid (its id).
 */
public abstract class PageCollection extends BaseContent {

    public String getEditionGuid() {
        return getId();
    }
}
