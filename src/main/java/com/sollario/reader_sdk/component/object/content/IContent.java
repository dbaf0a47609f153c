/*
 * Gives editions, pages and fetched content one common view, so pages can take fetched content
 * through addContent and callers can read ids, file locations and flags the same way for all of
 * them.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * A piece of reader content: an edition, a page, or the content fetched for a page.
 */
public interface IContent {
    String getId();
    /**
     * The id of the item this one belongs to: a page's edition guid, an edition's publication guid.
     */
    String getParentId();
    String getDisplayName();
    /**
     * Directory of the content's file, ending with "/".
     */
    String getContentDir();
    String getFileName();
    /**
     * Null when there is no file; BaseReaderPage.addContent then keeps the page's own directory
     * and file name.
     */
    String getFullPath();
    String getContentType();
    String getPageType();
    String getUrl();
    String getKey();
    boolean isBookmarked();
    boolean isDownloaded();
    boolean isFromCache();
    boolean isFromZip();
    boolean isEncrypted();
    boolean hasContent();
    /**
     * Attaches content to this item; true when something new was attached.
     */
    boolean addContent(IContent content);
}
