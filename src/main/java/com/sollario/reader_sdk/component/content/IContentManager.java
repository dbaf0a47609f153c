/*
 * Interface through which the SDK reads and writes publications, editions and pages. Every method
 * is asynchronous and answers through IContentListener for single results or IContentListListener
 * for lists, each with a deliverContent branch and a failed branch. ContentOptions carries a
 * request's filters, such as pageType, bookmarked, downloaded, pageId and date, and its storage
 * choices. PSAutoCleanerAfterDays, for example, calls getPublication with downloaded set to list
 * the editions it may purge.
 */
package com.sollario.reader_sdk.component.content;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SimpleContent;

import java.util.List;

/**
 * Publications, editions and pages from the content server, kept in the content database.
 * Listeners are called from a background thread.
 */
public interface IContentManager {

    /**
     * options.uniqueId names the publication (the configured one when empty); options.date
     * (dd/MM/yy) limits it to that date's month; options.downloaded lists the downloaded editions
     * instead of asking the server.
     */
    void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener);

    /**
     * Delivers the ReaderEdition with its pages and stores it with its pages and popups; the
     * stored copy is delivered when the server cannot be reached.
     */
    void getEdition(String editionGuid, IContentListener<PageCollection> listener);

    /**
     * Also takes the publication's guid.
     */
    void getEdition(String editionGuid, String publicationGuid, IContentListener<PageCollection> listener);

    /**
     * Forgets a stored edition: its record and those of its pages and popups that are neither
     * bookmarked nor saved; delivers the guid. Its files are not touched.
     */
    void deleteEdition(String editionGuid, IContentListener<String> listener);

    /**
     * Marks a stored edition as downloaded (its files are in its persistent folder); delivers the guid.
     */
    void setEditionDownloaded(String editionGuid, IContentListener<String> listener);

    /**
     * Stored pages of one edition (every edition when editionGuid is null or empty), filtered by
     * options.pageType (null for every type), options.bookmarked and options.downloaded.
     */
    void getPageListFromDb(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * Stored pages by id, in the order of the ids, filtered by options.pageType when set.
     */
    void getPageListFromDb(List<String> pageIds, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * LiveData form of the stored-page query, returned at once rather than delivered through a
     * listener.
     */
    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options);

    /**
     * The stored page options.pageId of edition uniqueId (any edition when null); null when none.
     */
    void getPageFromDb(String uniqueId, ContentOptions options, IContentListener<BaseReaderPage> listener);

    /**
     * Downloads a page's content: a ByteContent for an edition page, a PopupContentObject for a
     * popup. The content carries the page's id.
     */
    void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> listener);

    /**
     * Overload without an explicit pageType.
     */
    void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> listener);

    /**
     * Answers with a BaseReaderPage or a failure.
     */
    void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> listener);

    /**
     * Moves the page's downloaded file to destinationPath and stores the page with its state.
     */
    void moveContent(BaseReaderPage page, String destinationPath, IContentListener<IContent> listener);

    /**
     * Delivers a ByteContent for the URL, with options shaping the request.
     */
    void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener);

    /**
     * Delivers a Feed for the URL.
     */
    void getFeed(String url, ContentOptions options, IContentListener<Feed> listener);

    /**
     * Searches the pages of edition editionGuid (inEdition) or of the configured publication.
     */
    void getSearchResults(String term, String editionGuid, boolean inEdition, IContentListListener<List<SearchResult>> listener);

    /**
     * Forgets the files of stored pages whose files are gone.
     */
    void dbCleanup(ReaderManager.StartupListener listener);

    /**
     * Single-result callback whose failed branch carries a ContentException.
     * PSAutoCleanerAfterDays posts its verdict from either branch, so it relies on one of them
     * being called.
     */
    interface IContentListener<T> {
        void deliverContent(T content);

        void failed(ContentException exception);
    }

    /**
     * Same two branches as IContentListener, but T is the whole list type, for example
     * List<SearchResult> for getSearchResults.
     */
    interface IContentListListener<T> {
        void deliverContent(T content);

        void failed(ContentException exception);
    }
}
