/*
 * Declares the store behind downloads: records of cached files, looked up by URL, etag or key,
 * which can be added, moved, updated and deleted, with their bytes read from disk. Record
 * operations answer through CacheDaoListener, while the byte reads and name helpers return their
 * results directly.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;

import java.util.List;

public interface ICacheManager {

    /**
     * PSDownloadsManager uses this to move a cached copy into destinationPath when a request asks
     * for a different dir.
     */
    void updateCache(CachedObject cacheEntry, String destinationPath, CacheDaoListener listener);

    void addToCache(String path, String uniqueId, CacheDaoListener listener);

    void addToCache(CachedObject cacheEntry, String url, CacheDaoListener listener);

    void getCached(GenericRequest<?> request, CacheDaoListener listener);

    void getCached(GenericRequest<?> request, String identifier, CacheDaoListener listener);

    void getCachedObject(String identifier, CacheDaoListener urlListener, CacheDaoListener etagListener);

    void getCachedObject(String identifier, CacheDaoListener listener);

    void getCachedObjectByEtag(String etag, CacheDaoListener listener);

    void getCachedObjectByUrl(String url, CacheDaoListener listener);

    void getCachedObjectByKey(String key, CacheDaoListener listener);

    String getFilePathFromKey(String key, String fileDirectory);

    String getHashedName(String key);

    /**
     * Takes a record's key, an etag or a URL, as PSDownloadsManager passes getKey().
     */
    void deleteCachedFile(String cacheUrlOrEtag, CacheDaoListener listener);

    void deleteCachedDir(String dirPath, CacheDaoListener listener);

    /**
     * exclusionPaths holds absolute file paths to keep; PSEditionManager passes the files of
     * bookmarked and saved pages.
     */
    void deleteCachedDir(String dirPath, List<String> exclusionPaths, CacheDaoListener listener);

    void deleteCachedRecordByKey(String key, CacheDaoListener listener);

    void updateCachedObject(CachedObject cachedObject, CacheDaoListener listener);

    byte[] getCachedBytesFromDisk(CachedObject cached);

    byte[] getCachedBytesFromDisk(String fullPath, boolean fromZip);

    void dbCleanup(ReaderManager.StartupListener startupListener);

    interface CacheDaoListener {
        void success(CachedObject cacheEntry);

        void failure(String error);
    }
}
