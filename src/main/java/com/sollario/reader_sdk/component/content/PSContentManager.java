/*
 * Serves reader content: publications, editions, search results, page files, images and feeds come
 * from the network, and page and edition records live in a Room database reached through
 * mContentDao. Every download goes through fetch, which hands the CachedObject to a Step on
 * PSThreadManager, and parse turns its UTF-8 text into objects through the parser manager.
 * storeEdition merges a fetched edition with its stored copy, so local flags and file locations
 * survive a refresh, and failed edition or publication fetches fall back to stored records.
 * Exceptions are passed to report and reach the listener as a ContentException.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.object.db.ContentDao;
import com.sollario.reader_sdk.component.object.db.ContentDatabase;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.content.EditionParser;
import com.sollario.reader_sdk.component.parser.content.PopupContentParser;
import com.sollario.reader_sdk.component.parser.content.PublicationParser;
import com.sollario.reader_sdk.component.parser.content.SearchResultParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads go through the downloads manager with the saved API key; database work runs on
 * PSThreadManager, so every listener is called from there.
 */
public class PSContentManager implements IContentManager {
    /**
     * Used as the source of every ContentException raised here.
     */
    private static final String TAG = "PS_" + PSContentManager.class.getSimpleName();

    private final Application mApplication;
    private final IEndpointManager mEndpointManager;
    private final IDownloadsManager mDownloadsManager;
    private final IParserManager mParserManager;
    private final IPathManager mPathManager;
    private final ContentDao mContentDao;

    public PSContentManager(Application application, IEndpointManager endpointManager, IDownloadsManager downloadsManager,
                            IParserManager parserManager, IPathManager pathManager) {
        mApplication = application;
        mEndpointManager = endpointManager;
        mDownloadsManager = downloadsManager;
        mParserManager = parserManager;
        mPathManager = pathManager;
        // Room builds the database without allowMainThreadQueries, so DAO calls run inside
        // background; getLivePages is the exception, since Room runs LiveData queries on its own
        // executor.
        mContentDao = Room.databaseBuilder(application, ContentDatabase.class, ContentDatabase.NAME).build().contentDao();
    }

    @Override
    public void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener) {
        try {
            // An empty or null uniqueId means the configured publication.
            String publicationGuid = TextUtils.isEmpty(options.uniqueId)
                    ? ReaderManager.getInstance().getConfigManager().getUniqueId() : options.uniqueId;
            // An unparseable date throws here and ends in the catch below as an EXCEPTION failure.
            Date[] month = getMonth(options.date);
            // Downloaded mode reads only stored editions and never touches the network.
            if (options.downloaded) {
                background(() -> listener.deliverContent(getStoredPublication(publicationGuid, month)), listener::failed);
            } else {
                // The month goes to the endpoint as the year and month of its first day; it is
                // null when no date was given.
                String monthParam = month == null ? null : new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(month[0]);
                fetch(mEndpointManager.getPublicationEndpoint(publicationGuid, monthParam), getApiOptions(), object -> {
                    Object publication = parse(new PublicationParser(), object);
                    if (publication instanceof ReaderPublication) {
                        listener.deliverContent((ReaderPublication) publication);
                    } else {
                        listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                    }
                }, exception -> {
                    // On a network failure the stored editions of the same month stand in, and the
                    // original exception reaches the listener only when nothing is stored.
                    ReaderPublication stored = getStoredPublication(publicationGuid, month);
                    if (stored.getEditions().isEmpty()) {
                        listener.failed(exception);
                    } else {
                        listener.deliverContent(stored);
                    }
                });
            }
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void getEdition(String editionGuid, IContentListener<PageCollection> listener) {
        // Same as the three-argument form with no publication guid.
        getEdition(editionGuid, null, listener);
    }

    @Override
    public void getEdition(String editionGuid, String publicationGuid, IContentListener<PageCollection> listener) {
        try {
            // A successful parse is stored before it is delivered, so the database holds every
            // edition the listener has seen.
            fetch(mEndpointManager.getEditionEndpoint(editionGuid, publicationGuid), getApiOptions(), object -> {
                Object edition = parse(new EditionParser(), object);
                if (edition instanceof ReaderEdition) {
                    storeEdition((ReaderEdition) edition);
                    listener.deliverContent((ReaderEdition) edition);
                } else {
                    // Both a parse failure and a download failure fall back to the stored edition.
                    deliverStoredEdition(editionGuid, listener, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                }
            }, exception -> deliverStoredEdition(editionGuid, listener, exception));
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void deleteEdition(String editionGuid, IContentListener<String> listener) {
        try {
            background(() -> {
                // The page rows go before the edition row, and the guid reaches the listener only
                // after both deletes succeed.
                mContentDao.deleteUnkeptPages(editionGuid);
                mContentDao.deleteEdition(editionGuid);
                listener.deliverContent(editionGuid);
            }, listener::failed);
        } catch (Exception e) {
            // An exception here is only reported; the listener is not called.
            report(e);
        }
    }

    @Override
    public void setEditionDownloaded(String editionGuid, IContentListener<String> listener) {
        try {
            background(() -> {
                mContentDao.setEditionDownloaded(editionGuid);
                listener.deliverContent(editionGuid);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public void getPageListFromDb(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        try {
            background(() -> {
                List<BaseReaderPage> pages = new ArrayList<>();
                // A pageType of "popup" reads only popups, null reads pages then popups, and any
                // other value reads only pages.
                if (!"popup".equals(options.pageType)) {
                    pages.addAll(mContentDao.getPages(editionGuid, options.bookmarked, options.downloaded));
                }
                if (options.pageType == null || "popup".equals(options.pageType)) {
                    pages.addAll(mContentDao.getPopups(editionGuid, options.bookmarked, options.downloaded));
                }
                listener.deliverContent(pages);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public void getPageListFromDb(List<String> pageIds, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        try {
            // Pages arrive in the order of pageIds, as getPagesById sorts them.
            background(() -> listener.deliverContent(getPagesById(pageIds, options.pageType)), listener::failed);
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options) {
        try {
            // Returns null when the DAO call throws.
            return mContentDao.getLivePages(editionGuid, options.pageType, options.bookmarked, options.downloaded);
        } catch (Exception e) {
            report(e);
        }
        return null;
    }

    @Override
    public void getPageFromDb(String uniqueId, ContentOptions options, IContentListener<BaseReaderPage> listener) {
        try {
            background(() -> {
                BaseReaderPage found = null;
                // Looks up options.pageId, not uniqueId; uniqueId only filters by edition guid, an
                // empty one matches any edition, the last match wins, and null is delivered when
                // none matches.
                for (BaseReaderPage page : getPagesById(Collections.singletonList(options.pageId), options.pageType)) {
                    if (TextUtils.isEmpty(uniqueId) || uniqueId.equals(page.getEditionGuid())) {
                        found = page;
                    }
                }
                listener.deliverContent(found);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> listener) {
        // Uses the page's own type.
        getPageContent(page, page.getPageType(), listener);
    }

    @Override
    public void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> listener) {
        try {
            ContentOptions options = new ContentOptions();
            // Points the download at the page's current dir, so its file lands beside any file
            // already saved for it.
            options.requestedPath = mPathManager.getCurrentPathForContent(page);
            fetch(page.getUrl(), options, object -> {
                ByteContent file = new ByteContent(object);
                SimpleContent<?> content = file;
                // Popup text must parse into a PopupContentObject, which takes over the downloaded
                // file's dir and name; otherwise the listener gets INVALID_ARTICLES and nothing is
                // delivered.
                if ("popup".equals(pageType)) {
                    Object popup = parse(new PopupContentParser(), object);
                    if (!(popup instanceof PopupContentObject)) {
                        listener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                        return;
                    }
                    content = (PopupContentObject) popup;
                    content.setContentDir(file.getContentDir());
                    content.setFileName(file.getFileName());
                } else if (file.getContent() == null) {
                    file.setContent(getBytes(object));
                }
                // The delivered content carries the page's id and url, whatever the download
                // returned.
                content.setId(page.getId());
                content.setUrl(page.getUrl());
                listener.deliverContent(content);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> listener) {
        try {
            background(() -> {
                // Flags are the bookmark manager's: a page stored again keeps the stored ones.
                for (BaseReaderPage stored : getPagesById(Collections.singletonList(page.getId()), null)) {
                    // Both flags are copied from the stored row before the upsert.
                    page.setIsBookmarked(stored.isBookmarked());
                    page.setIsDownloaded(stored.isDownloaded());
                }
                // The page must be a ReaderPage; any other type throws inside background and the
                // listener gets EXCEPTION.
                mContentDao.upsertPages(Collections.singletonList((ReaderPage) page));
                // The listener may be null; the ternary below avoids evaluating listener::failed
                // on a null listener, which would throw before the job is queued.
                if (listener != null) {
                    listener.deliverContent(page);
                }
            }, listener == null ? null : listener::failed);
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * A page with no downloaded file only has its record stored; with no destination its file stays
     * where it is.
     */
    @Override
    public void moveContent(BaseReaderPage page, String destinationPath, IContentListener<IContent> listener) {
        try {
            // The cache entry for the page's url holds where its file is.
            ICacheManager cacheManager = ReaderManager.getInstance().getCacheManager();
            // The final step after the file was moved, or was left alone: records the new dir and
            // name when there is an entry, upserts the page and delivers it. It runs on background
            // whichever thread the cache manager calls it from.
            ICacheManager.CacheDaoListener moved = new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cacheEntry) {
                    background(() -> {
                        if (cacheEntry != null) {
                            page.setContentDir(cacheEntry.getDirPath());
                            page.setFileName(cacheEntry.getFilename());
                        }
                        mContentDao.upsertPages(Collections.singletonList((ReaderPage) page));
                        listener.deliverContent(page);
                    }, listener::failed);
                }

                @Override
                public void failure(String error) {
                    // Only a failed move reaches this.
                    listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, new Exception(error)));
                }
            };
            // The move has two steps: look up the cache entry by url, then move it.
            cacheManager.getCachedObjectByUrl(page.getUrl(), new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cacheEntry) {
                    // The file moves only when there is both an entry and a destination.
                    if (cacheEntry != null && !TextUtils.isEmpty(destinationPath)) {
                        cacheManager.updateCache(cacheEntry, destinationPath, moved);
                    } else {
                        moved.success(cacheEntry);
                    }
                }

                @Override
                public void failure(String error) {
                    // A failed lookup is treated as no file: the record is still stored.
                    moved.success(null);
                }
            });
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener) {
        try {
            fetch(url, options, object -> {
                ByteContent content = new ByteContent(object);
                // When the bytes are not in memory, they are read from object.data or from disk.
                if (content.getContent() == null) {
                    content.setContent(getBytes(object));
                }
                content.setUrl(url);
                listener.deliverContent(content);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void getFeed(String url, ContentOptions options, IContentListener<Feed> listener) {
        try {
            fetch(url, options, object -> {
                Feed feed = new Feed();
                feed.setUrl(url);
                // The feed holds the body decoded as UTF-8, or null when no bytes could be read.
                feed.setContent(getText(object));
                listener.deliverContent(feed);
            }, listener::failed);
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void getSearchResults(String term, String editionGuid, boolean inEdition, IContentListListener<List<SearchResult>> listener) {
        try {
            // An in-edition search is scoped to editionGuid, otherwise to the configured
            // publication id.
            String guid = inEdition ? editionGuid : ReaderManager.getInstance().getConfigManager().getUniqueId();
            fetch(mEndpointManager.getSearchEndpoint(term, guid, inEdition), getApiOptions(), object -> {
                Object results = parse(new SearchResultParser(), object);
                if (results instanceof List) {
                    // Only the result's type is checked, not its elements.
                    listener.deliverContent((List<SearchResult>) results);
                } else {
                    listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                }
            }, listener::failed);
        } catch (Exception e) {
            report(e);
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void dbCleanup(ReaderManager.StartupListener listener) {
        try {
            background(() -> {
                List<ReaderPage> lost = new ArrayList<>();
                // Pages whose recorded file path is null or missing on disk get their dir and name
                // cleared.
                for (ReaderPage page : mContentDao.getPagesWithFiles()) {
                    String path = page.getFullPath();
                    if (path == null || !new File(path).exists()) {
                        page.setContentDir(null);
                        page.setFileName(null);
                        lost.add(page);
                    }
                }
                // Runs even when nothing was lost, with an empty list.
                mContentDao.upsertPages(lost);
                // Startup is confirmed only after the upsert; any exception gives false.
                listener.startupVerdict(true);
            }, exception -> listener.startupVerdict(false));
        } catch (Exception e) {
            report(e);
            listener.startupVerdict(false);
        }
    }

    /**
     * Wraps e in an EXCEPTION ContentException tagged with TAG and hands it to ReaderManager.
     */
    private static void report(Exception e) {
        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
        ex.setInternalException(e);
        ReaderManager.getInstance().reportError(ex);
    }

    /**
     * The three interfaces let lambdas throw checked exceptions, which background catches.
     */
    private interface OnFailure {
        void failed(ContentException exception);
    }

    private interface Job {
        void run() throws Exception;
    }

    private interface Step<T> {
        void run(T value) throws Exception;
    }

    /**
     * Runs job on PSThreadManager; an exception is reported and handed to onFailure.
     */
    private void background(Job job, OnFailure onFailure) {
        // The job is queued, so the caller returns before it runs; exceptions never reach the
        // caller.
        PSThreadManager.getInstance().submit(() -> {
            try {
                job.run();
            } catch (Exception e) {
                report(e);
                if (onFailure != null) {
                    onFailure.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    /**
     * Downloads url with the saved API key; both outcomes continue on PSThreadManager.
     */
    private void fetch(String url, ContentOptions options, Step<CachedObject> onLoaded, OnFailure onFailed) {
        // Writes the saved key from system_preferences into the caller's options object when it
        // has none.
        if (TextUtils.isEmpty(options.apiKey)) {
            options.apiKey = mApplication.getSharedPreferences("system_preferences", Context.MODE_PRIVATE).getString("app_apikey", null);
        }
        mDownloadsManager.download(mApplication, url, options, new IDownloadsManager.IDownloaderListener() {
            @Override
            public void downloadComplete(String urlRequested, CachedObject downloadedObject, GenericRequest<?> completedRequest) {
                // A throwing Step is reported and passed to onFailed as EXCEPTION.
                background(() -> onLoaded.run(downloadedObject), onFailed);
            }

            @Override
            public void failed(String urlRequested, GenericRequest<?> completedRequest, ContentException exception) {
                // The failure callback is moved onto PSThreadManager too; if onFailed itself
                // throws, the exception is only reported.
                background(() -> onFailed.failed(exception), null);
            }
        });
    }

    private ContentOptions getApiOptions() {
        ContentOptions options = new ContentOptions();
        // A fresh object on each call, so the key that fetch writes in never leaks between
        // requests.
        options.cacheStrategy = "prefer_network";
        return options;
    }

    private Object parse(BasicParser parser, CachedObject object) {
        // Null text passes straight to the parser when no bytes could be read.
        return mParserManager.parse(parser, getText(object), null);
    }

    private byte[] getBytes(CachedObject object) {
        // In-memory data first, otherwise the cache manager reads the file.
        return object.data != null ? object.data : ReaderManager.getInstance().getCacheManager().getCachedBytesFromDisk(object);
    }

    private String getText(CachedObject object) {
        byte[] bytes = getBytes(object);
        // Null when neither memory nor disk had the bytes.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The month of a dd/MM/yy date as [first day, first day of the next month]; null for no date.
     */
    private Date[] getMonth(String date) throws Exception {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // Throws ParseException for text that isn't in dd/MM/yy form.
        calendar.setTime(new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).parse(date));
        // Drops the day and time: any day of a month gives that month's first day at midnight.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date from = calendar.getTime();
        // Calendar rolls the year, so a December date ends at the first of January of the next
        // year.
        calendar.add(Calendar.MONTH, 1);
        return new Date[]{from, calendar.getTime()};
    }

    private ReaderPublication getStoredPublication(String publicationGuid, Date[] month) {
        // Null bounds are passed when no month was asked for.
        return new ReaderPublication(publicationGuid, mContentDao.getStoredEditions(publicationGuid,
                month == null ? null : month[0], month == null ? null : month[1]));
    }

    private void deliverStoredEdition(String editionGuid, IContentListener<PageCollection> listener, ContentException cause) {
        // Reached only from fetch callbacks, so it already runs on PSThreadManager and may query
        // the DAO.
        ReaderEdition edition = mContentDao.getEdition(editionGuid);
        if (edition != null) {
            edition.setPages(mContentDao.getPages(editionGuid, false, false));
            edition.setPopups(mContentDao.getPopups(editionGuid, false, false));
            listener.deliverContent(edition);
        } else {
            listener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG, cause));
        }
    }

    /**
     * Stores the edition with its pages and popups; it keeps its downloaded flag, and pages already
     * stored keep their bookmark, saved state and files.
     */
    private void storeEdition(ReaderEdition edition) {
        List<ReaderPage> pages = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (BaseReaderPage page : edition.getPages()) {
            pages.add((ReaderPage) page);
        }
        if (edition.getPopups() != null) {
            pages.addAll(edition.getPopups());
        }
        for (ReaderPage page : pages) {
            ids.add(page.getId());
        }
        Map<String, BaseReaderPage> stored = new HashMap<>();
        // One query for all ids instead of one per page.
        for (BaseReaderPage page : getPagesById(ids, null)) {
            stored.put(page.getId(), page);
        }
        // Without this copy, the server's fresh rows would overwrite local bookmark and saved
        // flags, file location and key on upsert.
        for (ReaderPage page : pages) {
            BaseReaderPage old = stored.get(page.getId());
            if (old != null) {
                page.setIsBookmarked(old.isBookmarked());
                page.setIsDownloaded(old.isDownloaded());
                page.setContentDir(old.getContentDir());
                page.setFileName(old.getFileName());
                page.setKey(old.getKey());
            }
        }
        // The edition's downloaded flag comes only from storage, so a refresh never sets or clears
        // it.
        ReaderEdition storedEdition = mContentDao.getEdition(edition.getId());
        edition.setIsDownloaded(storedEdition != null && storedEdition.isDownloaded());
        // Pages are written before the edition row.
        mContentDao.upsertPages(pages);
        mContentDao.upsertEdition(edition);
    }

    /**
     * Stored pages by id in the order of the ids, of one page type or (null) of every type.
     */
    private List<BaseReaderPage> getPagesById(List<String> ids, String pageType) {
        List<BaseReaderPage> pages = new ArrayList<>();
        if (!"popup".equals(pageType)) {
            pages.addAll(mContentDao.getPagesById(ids));
        }
        if (pageType == null || "popup".equals(pageType)) {
            pages.addAll(mContentDao.getPopupsById(ids));
        }
        // Sorts by position in ids, for example ids [b, a] with the DAO returning a then b gives
        // b, a; ids absent from the list give -1 and sort first, and the stable sort keeps a page
        // ahead of a popup with the same id.
        Collections.sort(pages, (a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return pages;
    }
}
