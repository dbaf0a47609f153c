/*
 * Fetches a URL through the Volley queue or serves it from the cache manager's files, and hands
 * the result to an IDownloaderListener. download normalises the requested path and looks up a
 * cache record by URL. fetch drops a record whose file is gone, then either delivers the cached
 * copy at once or queues a DownloadRequest that carries the record's etag. The request's callbacks
 * store a new copy, or reuse the old one on a 304 or a network failure, and end in the listener's
 * downloadComplete or failed.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.io.File;

/**
 * Downloads a URL into the cache. With cacheStrategy "prefer_network" the network is asked first
 * and the cached copy serves when it fails; otherwise a cached copy that has not expired serves
 * without the network. A cached copy is revalidated with its etag, and a 304 serves it. A refused
 * API key never falls back to the cache.
 */
public class PSDownloadsManager implements IDownloadsManager {
    private static final String TAG = "PS_" + PSDownloadsManager.class.getSimpleName();
    /**
     * Compared with options.cacheStrategy; any other value, null included, lets an unexpired
     * cached copy skip the network.
     */
    private static final String PREFER_NETWORK = "prefer_network";

    /**
     * Every cache record and file this class reads, writes, moves or deletes goes through this
     * manager.
     */
    private final ICacheManager mCacheManager;

    /**
     * Files go where the cache manager puts them (its path manager's dirs, or the requested path).
     */
    public PSDownloadsManager(Application application, ICacheManager cacheManager, IPathManager pathManager) {
        mCacheManager = cacheManager;
    }

    @Override
    public void download(Context context, final String url, ContentOptions contentOptions, final IDownloaderListener listener) {
        try {
            // Null options become a default set; non-null options are the caller's own object and
            // are changed in place below, so the caller sees the normalised requestedPath.
            final ContentOptions options = (contentOptions != null) ? contentOptions : new ContentOptions();
            // A file's path as requested path (a page's, for its overlay feed) means the file's dir;
            // a dir is kept with a trailing separator, as records and contents give dirs.
            String requested = options.requestedPath;
            if (!TextUtils.isEmpty(requested)) {
                File file = new File(requested);
                // A path counts as a file when it is one on disk, or when nothing is there and it
                // has no trailing slash: a missing "/x/ed/p1.pdf" gives "/x/ed/", a missing
                // "/x/ed/pages/" gives "/x/ed/pages/", and an existing dir "/x/ed" gives "/x/ed/".
                boolean isFile = file.isFile() || (!file.exists() && !requested.endsWith("/"));
                options.requestedPath = (isFile ? file.getParent() : file.getPath()) + File.separator;
            }
            // The lookup is by URL; a failure means no usable record, so fetch goes to the network
            // with no etag and has no copy to fall back on.
            mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cached) {
                    fetch(url, options, cached, listener);
                }

                @Override
                public void failure(String error) {
                    fetch(url, options, null, listener);
                }
            });
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    private void fetch(String url, ContentOptions options, CachedObject cached, IDownloaderListener listener) {
        try {
            // A record whose file is gone is no cached copy.
            if (cached != null && (cached.getFullPath() == null || !new File(cached.getFullPath()).exists())) {
                cached = null;
            }
            // The request is built even when the cache serves, because deliverCached and the
            // completion listener live on it and report it as completedRequest.
            DownloadRequest request = new DownloadRequest(url, options, cached, listener);
            // The cache serves only when there is a record, the strategy is not prefer_network and
            // the copy is unexpired; a copy with expires 0 never expires, so it skips the network
            // until prefer_network is asked or its file is lost.
            if (cached != null && !PREFER_NETWORK.equals(options.cacheStrategy) && !cached.isExpired()) {
                request.debug("served from cache");
                request.deliverCached();
            } else {
                // On the network path the etag, if any, goes out as If-None-Match, and the answer
                // comes back through parseNetworkResponse and then deliverResponse or
                // deliverError.
                RequestQueueSingleton.getInstance().addToRequestQueue(request);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            // The request is passed as null because the failure may come before it was built.
            listener.failed(url, null, ex);
        }
    }

    private class DownloadRequest extends GenericRequest<CachedObject> {
        /**
         * The record found before the fetch, after fetch dropped one whose file is missing; null
         * when there was none, and then no etag is sent and nothing falls back to the cache.
         */
        private final CachedObject mCached;
        private final IDownloaderListener mListener;

        DownloadRequest(String url, ContentOptions options, CachedObject cached, IDownloaderListener listener) {
            super(url, options, (cached != null) ? cached.etag : null);
            mCached = cached;
            mListener = listener;
        }

        /**
         * Null stands for "not modified".
         */
        @Override
        protected Response<CachedObject> parseNetworkResponse(NetworkResponse response) {
            // A 304 has no body; the null result is turned back into the cached copy in
            // deliverResponse.
            if (response.notModified) {
                // No Volley cache entry is given, since GenericRequest turns Volley caching off.
                return Response.success(null, null);
            }
            CachedObject downloaded = new CachedObject();
            downloaded.data = response.data;
            // A missing ETag header leaves etag null, so the record is keyed by URL and the next
            // fetch sends no If-None-Match.
            downloaded.etag = response.headers.get("ETag");
            // entry.ttl is an absolute time in ms, and 0 when neither max-age nor Expires was
            // sent, which never expires. HttpHeaderParser returns null for no-cache and no-store;
            // 1 ms after the epoch is always in the past, so isExpired is true and every later
            // download goes to the network.
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            // no-cache / no-store: revalidate every time
            downloaded.setExpires((entry != null) ? entry.ttl : 1);
            return Response.success(downloaded, null);
        }

        @Override
        protected void deliverResponse(CachedObject downloaded) {
            try {
                if (downloaded == null) {
                    debug("not modified");
                    deliverCached();
                    return;
                }
                String url = getUrl();
                ContentOptions options = getContentOptions();
                downloaded.setUrl(url);
                downloaded.setContentOptions(options);
                if (mCached != null) {
                    // The new copy replaces the old one, in the old one's place unless asked elsewhere.
                    if (TextUtils.isEmpty(options.requestedPath)) {
                        options.requestedPath = mCached.getDirPath();
                    }
                    // Keys are compared the way records are keyed, etag or else URL: an old key
                    // "e1" with a new ETag "e2" deletes the old file, while the same etag, or no
                    // etag both times for the same URL, deletes nothing here.
                    if (!mCached.getKey().equals((downloaded.etag != null) ? downloaded.etag : url)) {
                        mCacheManager.deleteCachedFile(mCached.getKey(), null);
                    }
                }
                // completion() answers the listener once the store succeeds; if the object handed
                // back still holds its bytes, they are not read again from disk.
                mCacheManager.addToCache(downloaded, url, completion());
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.getInstance().reportError(ex);
                mListener.failed(getUrl(), this, ex);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            try {
                // Any network error falls back to an existing copy, expired or not, except
                // AuthFailureError, which Volley raises for 401 and 403 responses.
                if (mCached != null && !(error instanceof AuthFailureError)) {
                    debug("network failed, served from cache: " + error);
                    deliverCached();
                    return;
                }
                // No connection and timeouts map to CONNECTION_ERROR; every other error, an auth
                // failure included, maps to EXCEPTION.
                ContentException.Reason reason = (error instanceof NoConnectionError || error instanceof TimeoutError)
                        ? ContentException.Reason.CONNECTION_ERROR : ContentException.Reason.EXCEPTION;
                mListener.failed(getUrl(), this, new ContentException(reason, TAG, error));
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.getInstance().reportError(ex);
            }
        }

        /**
         * Hands over the cached copy with its bytes, moved first to the requested path if one is
         * asked for.
         */
        void deliverCached() {
            String requestedPath = getContentOptions().requestedPath;
            // Comparing File objects ignores a trailing separator, so "/x/ed/" and "/x/ed" count
            // as the same dir and nothing is moved.
            if (!TextUtils.isEmpty(requestedPath) && !new File(requestedPath).equals(new File(mCached.getDirPath()))) {
                // Cleared on the shared options before the move, so a later delivery with these
                // options finds no path and hands over the copy where it now is.
                getContentOptions().requestedPath = null;
                mCacheManager.updateCache(mCached, requestedPath, completion());
            } else {
                // The same listener as a fresh download, so the bytes are read from disk there
                // when the record has none.
                completion().success(mCached);
            }
        }

        private ICacheManager.CacheDaoListener completion() {
            // Captured because inside the anonymous listener "this" would be the listener itself.
            final DownloadRequest request = this;
            return new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cacheEntry) {
                    try {
                        // Only an entry without bytes, one served from disk, is read and marked
                        // isFromCache; an entry fresh from the network keeps its data and stays
                        // unmarked.
                        if (cacheEntry.data == null) {
                            cacheEntry.data = mCacheManager.getCachedBytesFromDisk(cacheEntry);
                            cacheEntry.setIsFromCache(true);
                        }
                        mListener.downloadComplete(getUrl(), cacheEntry, request);
                    } catch (Exception e) {
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(e);
                        ReaderManager.getInstance().reportError(ex);
                    }
                }

                @Override
                public void failure(String error) {
                    // Any cache failure reaches the listener as CACHE_ERROR, with the manager's
                    // message wrapped in an Exception.
                    mListener.failed(getUrl(), request, new ContentException(ContentException.Reason.CACHE_ERROR, TAG, new Exception(error)));
                }
            };
        }
    }
}
