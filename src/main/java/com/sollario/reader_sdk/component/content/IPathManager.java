package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Where the SDK keeps files. Every directory path it gives ends with "/".
 */
public interface IPathManager {

    /**
     * Kept until the SDK deletes it: saved and bookmarked pages, downloaded editions.
     */
    String getPersistentCacheDir();

    /**
     * May be cleared by the system.
     */
    String getTempCacheDir();

    /**
     * Where a page's files go when its bookmark or saved flag flips: the edition's temp dir when it
     * is bookmarked or saved now, otherwise the saved-pages dir. Callers ask before they flip the flag.
     */
    String getUpdatedPathForContent(IContent content);

    /**
     * The page's own dir when it has one, otherwise the dir its state gives.
     */
    String getCurrentPathForContent(IContent content);

    /**
     * The dir of an edition's pages: persistent when the edition is downloaded, else temp.
     */
    String getEditionDir(String editionGuid, boolean downloaded);
}
