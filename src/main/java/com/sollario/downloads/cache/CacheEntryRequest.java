/*
 * A Volley GET request whose parsed result is a Cache.Entry. parseNetworkResponse turns the
 * network response into an entry, and deliverResponse passes that entry, with the request URL, to
 * the listener.
 */
package com.sollario.downloads.cache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches a URL and hands over the response as a cache entry (body and headers).
 */
public class CacheEntryRequest extends com.android.volley.Request<Cache.Entry> {

    public interface Listener {
        void onResponse(String requestUrl, Cache.Entry entry);
    }

    private final Listener mListener;

    public CacheEntryRequest(String url, boolean shouldCache, Listener listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
        // When this is true, Volley stores the entry returned by parseNetworkResponse in its cache
        // under the URL.
        setShouldCache(shouldCache);
    }

    @Override
    protected Response<Cache.Entry> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        // No-cache and no-store answers give no entry; the body is handed over all the same.
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
        }
        // The entry is both the result and the cache entry, so when caching is on, the fallback
        // entry built above is stored as well.
        return Response.success(entry, entry);
    }

    @Override
    protected void deliverResponse(Cache.Entry entry) {
        if (mListener != null) {
            // The URL is passed along so that one listener can tell its responses apart. A null
            // listener drops the response without notice.
            mListener.onResponse(getUrl(), entry);
        }
    }
}
