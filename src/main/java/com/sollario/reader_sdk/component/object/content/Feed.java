package com.sollario.reader_sdk.component.object.content;

/**
 * The text of a downloaded feed, such as a page's overlay feed.
 */
public class Feed extends SimpleContent<String> {
}
