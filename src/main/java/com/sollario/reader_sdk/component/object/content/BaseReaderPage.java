/*
 * Models a page that can hold fetched content: addContent takes a SimpleContent as the page's
 * content and moves that content's directory and file name onto the page, and hasContent reports
 * on the attached content. The page's own id serves as the server page id, and its parent id is
 * the edition guid.
 */
package com.sollario.reader_sdk.component.object.content;

import androidx.room.Ignore;

/**
 * A page of an edition: an edition page or a popup article. Its parent is its edition.
 */
public abstract class BaseReaderPage extends BaseContent {
    private int mPageNum;
    /**
     * Neither stored by Room nor serialized, so a page loaded from the database or deserialized
     * starts without content.
     */
    @Ignore
    private transient SimpleContent<?> mPageContent;

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    public String getEditionGuid() {
        return getParentId();
    }

    /**
     * The page id the publisher's server knows the page by.
     */
    public String getPageId() {
        return getId();
    }

    public String getIosPid() {
        return getId();
    }

    public SimpleContent<?> getPageContent() {
        return mPageContent;
    }

    @Override
    public boolean hasContent() {
        return mPageContent != null && mPageContent.hasContent();
    }

    /**
     * Takes fetched content as this page's content; the file it came from becomes the page's file.
     */
    @Override
    public boolean addContent(IContent content) {
        // Adding the same object again returns false, so callers see that nothing new was
        // attached.
        if (content instanceof SimpleContent && content != mPageContent) {
            mPageContent = (SimpleContent<?>) content;
            if (content.getFullPath() != null) {
                setContentDir(content.getContentDir());
                setFileName(content.getFileName());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a ReaderPage and a PopupPage with one id are not
        // equal.
        return o != null && o.getClass() == getClass() && getId().equals(((BaseReaderPage) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
