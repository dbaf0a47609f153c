/*
 * Holds one immutable search hit: the edition guid, page id, page number, encryption flag and
 * surrounding text.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * A page where a search term was found.
 */
public class SearchResult {
    private final String mEditionGuid;
    private final String mPageId;
    private final int mPageNum;
    private final boolean mEncrypted;
    private final String mText;

    public SearchResult(String editionGuid, String pageId, int pageNum, boolean encrypted, String text) {
        mEditionGuid = editionGuid;
        mPageId = pageId;
        mPageNum = pageNum;
        mEncrypted = encrypted;
        mText = text;
    }

    /**
     * The guid of the edition the page belongs to.
     */
    public String getId() {
        // Unlike BaseReaderPage.getId, which returns the page id, this returns the edition guid;
        // the page id comes from getIosPid.
        return mEditionGuid;
    }

    public String getIosPid() {
        return mPageId;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    /**
     * The text around the hit; may be empty.
     */
    public String getText() {
        return mText;
    }
}
