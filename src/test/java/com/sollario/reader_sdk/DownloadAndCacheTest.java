/*
 * Exercises the downloads manager and the cache manager against the local content server. download
 * and cache turn their listener callbacks into a Result holding either a CachedObject or a
 * failure, and each one blocks until one of the two is set. The tests cover the following. A first
 * fetch stores a file, and later requests are served from the cache. Records can be found by URL,
 * etag and key, moved, edited and deleted. prefer_network revalidates and never serves the cache
 * when the key is refused, but falls back to it when the network is unreachable. A record whose
 * file vanished is fetched again and is dropped by dbCleanup.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.*;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndCacheTest {
    /**
     * The URL points at the local content server, so host and port must match where it listens.
     */
    private static final String PAGE = "http://127.0.0.1:8089/api/pages/5a3d7c10-0000-4000-8000-00000e002001/thumb.jpg";

    private ReaderManager mReaderManager;
    private ICacheManager mCache;

    @Before
    public void setUp() throws Exception {
        mReaderManager = SdkTestEnvironment.startSdk();
        mCache = mReaderManager.getCacheManager();
    }

    /** Outcome of one download or cache call: the record, or the failure. */
    private static class Result {
        /**
         * Callbacks write these and waitFor's polling reads them, so AtomicReference gives safe
         * hand-over between threads.
         */
        final AtomicReference<CachedObject> record = new AtomicReference<>();
        /**
         * The type is Object because download failures arrive as ContentException and cache
         * failures as a String.
         */
        final AtomicReference<Object> failure = new AtomicReference<>();

        boolean done() {
            // Either outcome ends the wait, so a failure does not stall the test until timeout.
            return record.get() != null || failure.get() != null;
        }
    }

    private Result download(String url, String apiKey, String strategy, String path) throws Exception {
        ContentOptions options = new ContentOptions();
        options.apiKey = apiKey;
        options.cacheStrategy = strategy;
        options.requestedPath = path;
        Result result = new Result();
        mReaderManager.getDownloadsManager().download(SdkTestEnvironment.app(), url, options, new IDownloadsManager.IDownloaderListener() {
            @Override
            public void downloadComplete(String urlRequested, CachedObject downloadedObject, GenericRequest<?> completedRequest) {
                result.record.set(downloadedObject);
            }

            @Override
            public void failed(String urlRequested, GenericRequest<?> completedRequest, ContentException exception) {
                result.failure.set(exception);
            }
        });
        SdkTestEnvironment.waitFor(result::done);
        return result;
    }

    /**
     * Adapts the cache listener to the same Result that downloads use, so both kinds of call can
     * be awaited alike.
     */
    private static ICacheManager.CacheDaoListener into(Result result) {
        return new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cacheEntry) {
                result.record.set(cacheEntry);
            }

            @Override
            public void failure(String error) {
                result.failure.set(error);
            }
        };
    }

    /**
     * Lets a test pass any cache method as a lambda that receives the listener created in cache.
     */
    private interface CacheCall {
        void run(ICacheManager.CacheDaoListener listener);
    }

    private static Result cache(CacheCall call) throws Exception {
        Result result = new Result();
        call.run(into(result));
        SdkTestEnvironment.waitFor(result::done);
        return result;
    }

    @Test
    public void downloadIsStoredFoundMovedAndDeleted() throws Exception {
        CachedObject fetched = download(PAGE, SdkTestEnvironment.apiKey(), null, null).record.get();
        assertNotNull(fetched);
        assertFalse(fetched.isFromCache());
        File file = new File(fetched.getFullPath());
        assertTrue(file.exists());

        // fetched once: the second download is served from the cache, even with a key the server refuses
        CachedObject again = download(PAGE, "wrong", null, null).record.get();
        assertTrue(again.isFromCache());
        assertArrayEquals(fetched.data, again.data);

        assertEquals(fetched.getKey(), cache(l -> mCache.getCachedObjectByUrl(PAGE, l)).record.get().getKey());
        // The etag saved from the first fetch is enough to find the same record.
        assertEquals(fetched.getKey(), cache(l -> mCache.getCachedObjectByEtag(fetched.etag, l)).record.get().getKey());
        assertEquals(PAGE, cache(l -> mCache.getCachedObjectByKey(fetched.getKey(), l)).record.get().getUrl());

        String dest = new File(SdkTestEnvironment.app().getFilesDir(), "moved").getPath();
        // updateCache moves the file to dest and returns the updated record. The old path must be
        // gone, and a lookup by URL must see the new directory.
        CachedObject moved = cache(l -> mCache.updateCache(fetched, dest, l)).record.get();
        assertFalse(file.exists());
        assertTrue(new File(moved.getFullPath()).exists());
        assertEquals(moved.getDirPath(), cache(l -> mCache.getCachedObjectByUrl(PAGE, l)).record.get().getDirPath());
        // The etag is changed in memory first; updateCachedObject persists it, as the lookup by
        // URL then shows.
        moved.etag = "edited";
        assertEquals("edited", cache(l -> mCache.updateCachedObject(moved, l)).record.get().etag);
        assertEquals("edited", cache(l -> mCache.getCachedObjectByUrl(PAGE, l)).record.get().etag);

        // Deleting by the original key removes the moved file too, and a later lookup by URL
        // reports a failure.
        assertNotNull(cache(l -> mCache.deleteCachedFile(fetched.getKey(), l)).record.get());
        assertFalse(new File(moved.getFullPath()).exists());
        assertNotNull(cache(l -> mCache.getCachedObjectByUrl(PAGE, l)).failure.get());
    }

    @Test
    public void preferNetworkRevalidatesAndARefusedKeyNeverFallsBackToTheCache() throws Exception {
        String key = SdkTestEnvironment.apiKey();
        CachedObject fetched = download(PAGE, key, "prefer_network", null).record.get();
        // The second prefer_network call reports isFromCache with the same bytes, so the server
        // confirmed the stored copy rather than sending it again.
        CachedObject revalidated = download(PAGE, key, "prefer_network", null).record.get();
        assertTrue(revalidated.isFromCache());
        assertArrayEquals(fetched.data, revalidated.data);

        // With prefer_network a refused key is a failure even though a cached copy exists.
        assertNotNull(download(PAGE, "wrong", "prefer_network", null).failure.get());

        // a cached copy asked for at another path is moved there
        File dest = new File(SdkTestEnvironment.app().getFilesDir(), "edition");
        // The trailing separator marks requestedPath as a directory, so the cached file keeps its
        // own filename inside it and leaves its old location.
        CachedObject moved = download(PAGE, key, null, dest.getPath() + "/").record.get();
        assertEquals(new File(dest, fetched.getFilename()), new File(moved.getFullPath()));
        assertTrue(new File(moved.getFullPath()).exists());
        assertFalse(new File(fetched.getFullPath()).exists());
    }

    @Test
    public void aFailedNetworkServesTheCachedCopyAndWithoutOneFails() throws Exception {
        // Nothing is expected to listen on port 1, which gives CONNECTION_ERROR. An unknown page
        // on the running server gives the different reason EXCEPTION.
        String unreachable = "http://127.0.0.1:1/api/pages/gone/page.jpg";
        ContentException failure = (ContentException) download(unreachable, SdkTestEnvironment.apiKey(), null, null).failure.get();
        assertEquals(ContentException.Reason.CONNECTION_ERROR, failure.getReason());
        failure = (ContentException) download("http://127.0.0.1:8089/api/pages/none/page.jpg", SdkTestEnvironment.apiKey(), null, null).failure.get();
        assertEquals(ContentException.Reason.EXCEPTION, failure.getReason());

        // A record holding only data is stored under the unreachable URL, so the failed network
        // request has a cached copy to fall back to.
        CachedObject stored = new CachedObject();
        stored.data = new byte[]{1, 2, 3};
        cache(l -> mCache.addToCache(stored, unreachable, l));
        CachedObject served = download(unreachable, SdkTestEnvironment.apiKey(), "prefer_network", null).record.get();
        assertArrayEquals(stored.data, served.data);
    }

    @Test
    public void aRecordWhoseFileVanishedIsFetchedAgainAndDroppedByDbCleanup() throws Exception {
        // A second page's thumbnail gives a record whose file stays intact while the other one is
        // removed.
        String other = PAGE.replace("e002001", "e002002");
        CachedObject kept = download(other, SdkTestEnvironment.apiKey(), null, null).record.get();
        CachedObject lost = download(PAGE, SdkTestEnvironment.apiKey(), null, null).record.get();
        // The file is deleted behind the cache's back; the next download must go to the network
        // instead of returning the stale record.
        assertTrue(new File(lost.getFullPath()).delete());
        CachedObject again = download(PAGE, SdkTestEnvironment.apiKey(), null, null).record.get();
        assertFalse(again.isFromCache());
        // The re-fetched file is deleted too, leaving a record with no file for dbCleanup to find.
        assertTrue(new File(again.getFullPath()).delete());

        AtomicReference<Boolean> verdict = new AtomicReference<>();
        // dbCleanup reports its boolean outcome through the method reference, and waitFor waits
        // for it to arrive.
        mCache.dbCleanup(verdict::set);
        SdkTestEnvironment.waitFor(() -> verdict.get() != null);
        assertTrue(verdict.get());
        // The intact record survives the cleanup, while the one without a file can no longer be
        // found by key.
        assertNotNull(cache(l -> mCache.getCachedObjectByKey(kept.getKey(), l)).record.get());
        assertNotNull(cache(l -> mCache.getCachedObjectByKey(lost.getKey(), l)).failure.get());
    }
}
