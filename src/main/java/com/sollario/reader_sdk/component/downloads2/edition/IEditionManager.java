package com.sollario.reader_sdk.component.downloads2.edition;

import com.sollario.reader_sdk.component.listener.LoadingCallback;

/**
 * Callbacks come from a background thread.
 */
public interface IEditionManager {

    /**
     * Fetches the edition's pages and popups and keeps them in its persistent dir;
     * callback.loaded(true) when all are there.
     */
    void downloadEdition(String editionGuid, LoadingCallback callback);

    /**
     * Deletes the edition's files, cache records and content records; bookmarked and saved pages
     * stay.
     */
    void deleteEdition(String editionGuid, LoadingCallback callback);
}
