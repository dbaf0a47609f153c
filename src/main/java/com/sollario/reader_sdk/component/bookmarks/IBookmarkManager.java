/*
 * Interface over bookmarks and saved pages. Changes to single items or lists report through
 * completion listeners. Queries come either as callbacks or as LiveData. openBookmarkedPage takes
 * a bookmarked page into the reader from the current activity.
 */
package com.sollario.reader_sdk.component.bookmarks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Bookmarks (isBookmark true) and saved pages (isBookmark false), their queries, and opening a
 * bookmarked page.
 */
public interface IBookmarkManager {

    /**
     * Each single-item change takes the content, the collection it belongs to and the isBookmark
     * flag, and answers through completionListener with content or a ContentException.
     */
    void toggleBookmark(IContent content, PageCollection pageCollection, boolean isBookmark,
                        IContentManager.IContentListener<IContent> completionListener);

    void addBookmark(IContent content, PageCollection pageCollection, boolean isBookmark,
                     IContentManager.IContentListener<IContent> completionListener);

    void removeBookmark(IContent content, PageCollection pageCollection, boolean isBookmark,
                        IContentManager.IContentListener<IContent> completionListener);

    /**
     * The batch form answers through a list listener typed on List<IContent>.
     */
    void removeBookmarks(List<IContent> contentList, PageCollection collection, boolean isBookmark,
                         IContentManager.IContentListListener<List<IContent>> completionListener);

    /**
     * Callback queries answer through the listener, while the LiveData forms below return a holder
     * to observe. Each kind can cover every edition, one PageCollection or one edition guid.
     */
    void getAllBookmarks(IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    void getBookmarksForEdition(PageCollection edition,
                                IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    void getBookmarksForEditionGuid(String editionGuid,
                                    IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    LiveData<List<ReaderPage>> getLiveBookmarks();

    LiveData<List<ReaderPage>> getLiveBookmarksForEdition(PageCollection edition);

    LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(String editionGuid);

    /**
     * There are three ways in: with the page and collection objects plus a target activity and a
     * load listener; with the page alone; or with page id, edition id and page type strings.
     */
    void openBookmarkedPage(AppCompatActivity currentActivity, AppCompatActivity targetActivity,
                            ReaderPage page, PageCollection collection, ReaderLoadListener readerLoadListener);

    void openBookmarkedPage(AppCompatActivity currentActivity, ReaderPage readerPage);

    void openBookmarkedPage(AppCompatActivity currentActivity, String pageId, String editionId, String pageType);
}
