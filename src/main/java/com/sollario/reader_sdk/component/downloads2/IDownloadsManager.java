/*
 * Declares one asynchronous download: a URL and its options go in, and the listener later gets the
 * stored CachedObject or a ContentException, each with the request that ran.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.content.Context;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

public interface IDownloadsManager {

    void download(Context context, String url, ContentOptions options, IDownloaderListener listener);

    interface IDownloaderListener {
        void downloadComplete(String urlRequested, CachedObject downloadedObject, GenericRequest<?> completedRequest);

        /**
         * completedRequest is null when the failure came before any request was built, as in
         * PSDownloadsManager.fetch.
         */
        void failed(String urlRequested, GenericRequest<?> completedRequest, ContentException exception);
    }
}
