/*
 * Wraps one fetched value of any type as content.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * Content fetched for a page. It carries the page's id, so PageGroup.addContent hands it to that
 * page.
 */
public class SimpleContent<T> extends BaseContent {
    private T mContent;

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        mContent = content;
    }

    @Override
    public boolean hasContent() {
        // Any non-null value counts, even an empty string or an empty array.
        return mContent != null;
    }
}
