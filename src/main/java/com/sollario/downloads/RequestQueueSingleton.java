/*
 * Keeps one lazily built Volley RequestQueue, backed by a BufferedDiskBasedCache in the "volley"
 * folder under the app's cache dir, and adds a few helpers around it. Callers add requests through
 * addToRequestQueue. Once a caller judges a fetched response good, it either puts the response
 * into the queue's cache under its URL or writes the bytes as a plain file named the way the cache
 * names its own files. getEntryFromDisk reads such a file back. Failures are reported through
 * ReaderManager's error reporter instead of thrown, so callers see a false return or empty data.
 */
package com.sollario.downloads;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.object.content.ContentException;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The app's one Volley queue, over a disk cache in the app's cache dir. Responses are delivered on
 * the main thread.
 */
public class RequestQueueSingleton {
    private static final String TAG = "PS_" + RequestQueueSingleton.class.getSimpleName();

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static RequestQueueSingleton sInstance;

    private final Cache mCache;
    private final RequestQueue mRequestQueue;

    private RequestQueueSingleton(File cacheDir) {
        mCache = new BufferedDiskBasedCache(new File(cacheDir, "volley"));
        mRequestQueue = new RequestQueue(mCache, new BasicNetwork(new HurlStack()));
        // The queue is started here, so requests added later are handled at once, with no further
        // start call.
        mRequestQueue.start();
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two queues over the
     * same cache folder. The first call needs ReaderManager to already hold an application
     * context.
     */
    public static synchronized RequestQueueSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new RequestQueueSingleton(ReaderManager.getInstance().getApplicationContext().getCacheDir());
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        try {
            // An exception from add is reported and not rethrown, so the caller is not told that
            // the request was not queued.
            mRequestQueue.add(request);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Keeps a fetched entry in the queue's disk cache under its URL.
     */
    public void fileWasGood(String url, Cache.Entry entry) {
        try {
            // A later request for the same URL with caching switched on can be answered from this
            // entry.
            mCache.put(url, entry);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Writes a record's bytes as they are (page files are opened directly as PDFs and images) to
     * dir, named by the key's hash.
     */
    public boolean fileWasGood(String key, File dir, CachedObject cachedObject) {
        try {
            // The file sits beside the cache's journal and is not tracked by it. Its name is
            // getFilenameForKey(key), so for a given key it is the name the cache itself would
            // use.
            FileUtils.writeByteArrayToFile(new File(dir, BufferedDiskBasedCache.getFilenameForKey(key)), cachedObject.data);
            return true;
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return false;
        }
    }

    /**
     * Reads a file written by fileWasGood(String, File, CachedObject); empty data when it can't.
     */
    public Cache.Entry getEntryFromDisk(File file) {
        // Only data is filled. Headers, etag and the expiry fields keep Cache.Entry's defaults.
        Cache.Entry entry = new Cache.Entry();
        // Set before the read so that a failed read still returns a non-null empty array and never
        // null.
        entry.data = new byte[0];
        try {
            entry.data = FileUtils.readFileToByteArray(file);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
        return entry;
    }
}
