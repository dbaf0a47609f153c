/*
 * Base class for the SDK's GET requests on Volley: subclasses parse the responses, while this
 * class holds each request's options and revalidation etag and builds the headers from them.
 * Volley's own cache and its retries are switched off, so each request reaches the network once.
 */
package com.sollario.reader_sdk.component.downloads2.request;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET for the SDK's content: sends the API key (X-Api-Key) and, when a cached copy exists, its
 * etag (If-None-Match). Caching is left to the cache manager, not to Volley.
 */
public abstract class GenericRequest<T> extends Request<T> {
    private static final String TAG = "PS_" + GenericRequest.class.getSimpleName();

    private final ContentOptions mContentOptions;
    private final String mEtag;

    public GenericRequest(String url, ContentOptions contentOptions, String etag) {
        // Passes a null error listener, so a subclass that doesn't override deliverError gets no
        // error callback.
        super(Method.GET, url, null);
        mContentOptions = contentOptions;
        mEtag = etag;
        setShouldCache(false);
        // A refused key must fail at once, not be asked again.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
    }

    /**
     * The etag of the cached copy this request revalidates, or null.
     */
    public String getEtag() {
        return mEtag;
    }

    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // contentOptions must be non-null here; a null or empty apiKey sends no key header.
        if (!TextUtils.isEmpty(mContentOptions.apiKey)) {
            headers.put("X-Api-Key", mContentOptions.apiKey);
        }
        if (mEtag != null) {
            headers.put("If-None-Match", mEtag);
        }
        return headers;
    }

    public void debug(String message) {
        if (PSUtils.isDebug()) {
            Log.d(TAG, getUrl() + ": " + message);
        }
    }
}
