/*
 * Holds one overlay region in page fractions; e.g. x 0.5 and width 0.25 on a page 1000 pixels wide
 * cover pixels 500 to 750.
 */
package com.sollario.reader_sdk.component.object.content;

import java.io.Serializable;

/**
 * A page overlay: a tappable region of a page. x, y, width and height are fractions (0..1) of
 * the page's width and height, measured from its top left corner.
 */
public class MediaObject implements Serializable {
    /**
     * Id of the popup page the region opens; null for none.
     */
    public String popupId;
    public float x;
    public float y;
    public float width;
    public float height;
}
