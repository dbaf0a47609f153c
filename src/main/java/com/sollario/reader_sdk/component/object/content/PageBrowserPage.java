/*
 * Holds the image URL and the label of one page-browser thumbnail.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * One thumbnail of the page browser.
 */
public class PageBrowserPage {
    public String url;
    /**
     * The page's label; null when none.
     */
    public String displayName;
}
