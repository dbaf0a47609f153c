/*
 * Maps cached downloads to files on disk and to rows in the cache database. Entries are keyed by
 * ETag when one exists and otherwise by URL, and the URL's hashed name is stored too so lookups by
 * URL also work. Most methods push the file and database work onto PSThreadManager and report back
 * through a CacheDaoListener, so callbacks arrive on that worker thread, not the caller's. Lookups
 * try the ETag first and fall back to the hashed URL. dbCleanup and deleteCachedRecordByKey run on
 * the calling thread instead. Errors are wrapped in a ContentException and reported through
 * ReaderManager rather than thrown to the caller.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.db.CacheDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.MiscUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Implements ICacheManager using the shared CacheDatabase and the path manager's cache
 * directories. Nearly every public method catches its own exceptions and reports them, so callers
 * see failures only through listener callbacks or the reported error.
 */
public class PSCacheManager implements ICacheManager {
    private static final String TAG = "PS_" + PSCacheManager.class.getSimpleName();

    // Dependencies
    private final IPathManager mPathManager;
    private final Application mApplication;
    /**
     * Every record read, insert, update and delete in this class goes through this database's
     * cacheDao().
     */
    private final CacheDatabase mCacheDatabase;

    public PSCacheManager(Application application, IPathManager pathManager) {
        mApplication = application;
        // The database is opened once, here, from the application context, and is then shared by
        // all later calls on this instance.
        mCacheDatabase = CacheDatabase.initDb(application);
        mPathManager = pathManager;
    }

    /**
     * Moves the cached file to destinationPath/newFilename, or to
     * destinationPath/getHashedName(key) when newFilename is empty. It updates the entry's dirPath
     * and filename and upserts the record only when the file really moved or a zip entry is
     * already at the destination. The work runs on PSThreadManager, so the caller returns before
     * the listener is called.
     */
    public void updateCache(final CachedObject cacheEntry, final String destinationPath, final String newFilename, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // The stored full path may be URI-encoded and may carry a scheme; decoding,
                // parsing and then taking getPath() turns it into a plain filesystem path for
                // File.
                Uri cachePath = Uri.parse(Uri.decode(cacheEntry.getFullPath()));
                File possibleCacheFile = new File(cachePath.getPath());

                File destinationDir = FileUtils.getFile(destinationPath);
                String updatedFilePath = newFilename;
                // A null or empty newFilename falls back to the same hashed name the disk cache
                // uses for this key, so getFilePathFromKey(key, destinationPath) will point at the
                // result.
                if(TextUtils.isEmpty(updatedFilePath)) {
                    updatedFilePath = getHashedName(cacheEntry.getKey());
                }
                File updatedFile = FileUtils.getFile(destinationDir, updatedFilePath);
                // The destination directory must exist before moveFile, or the move fails with an
                // IOException.
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }
                try {
                    // The paths are compared as strings, without normalising them, so the same
                    // file written two ways, such as with a doubled slash, counts as a different
                    // location and takes the move branch.
                    if (!updatedFile.getPath().equals(possibleCacheFile.getPath())) {
                        // Cached file, move it to other location
                        boolean fileMoved = false;
                        // A source file that exists is always moved, replacing anything at the
                        // destination first, because Commons IO moveFile refuses to overwrite an
                        // existing file. With no source file, only a zip entry whose destination
                        // already exists counts as moved.
                        if (possibleCacheFile.exists()) {
                            if (updatedFile.exists()) {
                                FileUtils.deleteQuietly(updatedFile);
                            }
                            FileUtils.moveFile(possibleCacheFile, updatedFile);
                            fileMoved = true;
                        } else if (cacheEntry.isFromZip() && updatedFile.exists()) {
                            // The file is already at the destination
                            Log.d(TAG, "updateCache: file was already moved: " + possibleCacheFile.getAbsolutePath() + ", url: "
                                    + cacheEntry.getKey());
                            fileMoved = true;
                        }

                        if (fileMoved) {
                            // File is good, update our record
                            String dir = destinationDir.getPath() + File.separator;
                            // The separator is appended so that dirPath always ends in a slash;
                            // for example, destination "/data/books" is stored as "/data/books/",
                            // with the filename kept separate.
                            cacheEntry.setDirPath(dir);
                            cacheEntry.setFilename(updatedFilePath);

                            // Insert the new Item
                            mCacheDatabase.cacheDao().upsert(cacheEntry);
                            // Success!
                            if (listener != null) {
                                listener.success(cacheEntry);
                            }
                        } else {
                            // We weren't able to move the file
                            if (listener != null) {
                                listener.failure(cacheEntry.getKey());
                            }
                        }
                    } else if (possibleCacheFile.exists()) {
                        // Already in correct dir, nothing to do
                        if (listener != null) {
                            // Source and destination are the same path and the file exists, so the
                            // record is left as it is and no database write happens.
                            listener.success(cacheEntry);
                        }
                    } else {
                        // File doesn't exist, nothing to do except report failure
                        if (listener != null) {
                            listener.failure(cacheEntry.getKey());
                        }
                    }
                } catch (FileNotFoundException e) {
                    if (listener != null) {
                        // This failure message carries the missing path and the key, unlike the
                        // other failure calls, which pass only the key.
                        listener.failure("File: " + possibleCacheFile.getAbsolutePath()
                                + " not found, tried with: " + cacheEntry.getKey());
                    }
                } catch (IOException e) {
                    // With a listener present, an IOException only becomes a failure callback;
                    // without one, it is reported, and only in debug builds.
                    if (listener != null) {
                        listener.failure(cacheEntry.getKey());
                    } else if (PSUtils.isDebug()) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            } catch (Exception e) {
                // Anything escaping the inner handlers, such as a null entry or path, is reported
                // only; the listener is not called in that case.
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }, true);
    }
    /**
     * Moves the entry into destinationPath under its hashed key name, the same as calling the
     * four-argument form with a null newFilename.
     */
    @Override
    public void updateCache(final CachedObject cacheEntry, final String destinationPath, CacheDaoListener listener) {
        try {
            updateCache(cacheEntry, destinationPath, null, listener);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Registers a file that already sits in path under uniqueId, marking it as both from a zip and
     * from the cache, then hands it to updateCache to place it and save its record.
     */
    @Override
    public void addToCache(final String path, final String uniqueId, CacheDaoListener listener) {
        try {
            CachedObject cachedObject = new CachedObject();
            cachedObject.setKey(uniqueId);
            // The initial filename is the SHA-1 of the id, but updateCache renames the file to
            // getHashedName(uniqueId) whenever those two names give different paths. That means
            // the file named by getFullPath() is moved under the hashed name, or a file already
            // there is accepted.
            cachedObject.setFilename(MiscUtils.toSHA1(uniqueId.getBytes()));
            cachedObject.setHashedUrl(getHashedName(uniqueId));
            cachedObject.setUrl(uniqueId);
            // Setting the zip flag matters later: updateCache accepts a destination that already
            // exists, and getCachedBytesFromDisk reads the file raw instead of through the request
            // queue's disk cache.
            cachedObject.setIsFromZip(true);
            cachedObject.setIsFromCache(true);
            cachedObject.setDirPath(path);

            // The record is written inside updateCache, on the worker thread, so it may not be in
            // the database yet when this method returns.
            updateCache(cachedObject, path, listener);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Saves a freshly downloaded entry: it chooses the key, names the file, picks the directory,
     * optionally writes the data, and optionally upserts the record, all on PSThreadManager. The
     * listener gets success once these steps pass without an exception, even when the options skip
     * both the write and the save.
     */
    @Override
    public void addToCache(CachedObject cacheEntry, final String url, CacheDaoListener listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Try to use the ETag as the key, then URL if not
                String key = (cacheEntry.etag != null) ? cacheEntry.etag : url;
                // Keying by ETag lets the same content served from different URLs share one
                // record, while hashedUrl still lets getCachedObjectByUrl find it. For example, an
                // entry with ETag "abc123" is stored under key "abc123" with filename
                // getHashedName("abc123").
                cacheEntry.setKey(key);
                cacheEntry.setFilename(getHashedName(key));
                cacheEntry.setHashedUrl(getHashedName(url));

                // Without options, a fresh ContentOptions decides shouldWriteFile and
                // shouldSaveRecord, and the directory comes from the entry itself.
                ContentOptions contentOptions = cacheEntry.getContentOptions();
                String path;
                if (contentOptions == null) {
                    contentOptions = new ContentOptions();
                    path = cacheEntry.getDirPath();
                } else {
                    // The requested path is consumed here
                    path = contentOptions.requestedPath;
                    // Clearing requestedPath makes the requested directory apply to this save
                    // only; if the same options object is used again, the directory comes from the
                    // fallback below instead.
                    contentOptions.requestedPath = null;
                }

                if (TextUtils.isEmpty(path)) {
                    // When no directory was given, zip entries go to the persistent cache dir and
                    // everything else goes to the temp cache dir.
                    if (cacheEntry.isFromZip()) {
                        path = mPathManager.getPersistentCacheDir();
                    } else {
                        path = mPathManager.getTempCacheDir();
                    }
                }
                // The chosen directory is stored on the entry before the record is saved, so later
                // getFullPath() calls and directory deletions can match it.
                cacheEntry.setDirPath(path);
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Entries with no data in memory are not written here, which covers records whose
                // file is already on disk.
                if(cacheEntry.data != null
                        && contentOptions.shouldWriteFile) {
                    RequestQueueSingleton.getInstance().fileWasGood(key, dir, cacheEntry);
                }
                // When shouldSaveRecord is false the file may still be written, but no database
                // row refers to it, so key, ETag and URL lookups will not find it.
                if(contentOptions.shouldSaveRecord) {
                    mCacheDatabase.cacheDao().upsert(cacheEntry);
                }
                // Success!
                if (listener != null) {
                    listener.success(cacheEntry);

                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }, true);
    }

    /**
     * Looks up the cache for a request, using its ETag when it has one and its URL otherwise. A
     * null request is ignored and the listener is never called.
     */
    @Override
    public void getCached(GenericRequest<?> request, final CacheDaoListener listener) {
        if (request != null) {
            try {
                String identifier = request.getEtag();
                if (identifier == null) {
                    identifier = request.getUrl();
                }
                getCached(request, identifier, listener);
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }
    }
    /**
     * Searches by identifier and, when an ETag search misses, tries once more with the request's
     * URL. Both the URL path and the fallback report their result straight to listener.
     */
    @Override
    public void getCached(GenericRequest<?> request, String identifier, final CacheDaoListener listener) {
        try {
            // Used only for the ETag lookup: it passes a hit straight to listener and turns a miss
            // into a second lookup by the request URL. For example, ETag "abc123" missing leads to
            // getCachedObjectByUrl(request.getUrl()), whose own miss reaches listener.failure with
            // that URL.
            CacheDaoListener noTriesLeft = new CacheDaoListener() {
                @Override
                public void success(CachedObject cacheEntry) {
                    try {
                        listener.success(cacheEntry);
                    } catch (Exception e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void failure(String error) {
                    try {
                        // With a null request there is no URL to retry, so a missed ETag gets no
                        // callback at all.
                        if (request != null) {
                            // Try the request URL and see if we have it cached
                            String url = request.getUrl();
                            request.debug("cache not found: " + error + ", trying: " + url);
                            getCachedObjectByUrl(url, listener);
                        }
                    } catch (Exception e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };

            // Do the cache search, check it and return it if we have it
            request.debug("cache lookup for: " + identifier);
            // A URL identifier goes straight to listener with no fallback; any other identifier
            // goes through noTriesLeft.
            getCachedObject(identifier, listener, noTriesLeft);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void getCachedObject(String identifier, CacheDaoListener urlListener
            , CacheDaoListener etagListener) {
        try {
            if(PSUtils.isValidUrl(identifier)) {
                // If the identifier is a URL, just do a direct lookup
                getCachedObjectByUrl(identifier, urlListener);
            } else {
                // Etags are not URLs, just search as such
                getCachedObjectByEtag(identifier, etagListener);
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
    /**
     * Same routing with one listener for both cases, so an ETag miss is reported directly and no
     * URL fallback happens.
     */
    @Override
    public void getCachedObject(String identifier, final CacheDaoListener listener) {
        try {
            getCachedObject(identifier, listener, listener);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Finds the record whose ETag matches exactly, on PSThreadManager; a miss calls failure with
     * the ETag that was searched for.
     */
    @Override
    public void getCachedObjectByEtag(final String etag, final CacheDaoListener listener) {
        // Check database for exact etag match
        PSThreadManager.getInstance().submit(() -> {
            try {
                // A null result means no row matched; only a thrown exception takes the catch
                // branch below.
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByEtag(etag);
                if (listener != null) {
                    if (cachedObject != null) {
                        listener.success(cachedObject);
                    } else {
                        listener.failure(etag);
                    }
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
                // After a database error the listener also gets failure with the ETag, so a caller
                // waiting on it does not hang.
                listener.failure(etag);
            }
        }, true);
    }

    /**
     * Finds the record by hashing the URL the same way addToCache stored hashedUrl. The lookup
     * works only when the URL matches the one used at save time character for character.
     */
    @Override
    public void getCachedObjectByUrl(final String url, final CacheDaoListener listener) {
        // Check database for exact hashed url match
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Hashing the URL gives the same value that addToCache stored with
                // setHashedUrl(getHashedName(url)), so the DAO only needs an exact match on that
                // column.
                String hashedUrl = getHashedName(url);
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByHashedUrl(hashedUrl);
                if (listener != null) {
                    if (cachedObject != null) {
                        listener.success(cachedObject);
                    } else {
                        listener.failure(url);
                    }
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
                listener.failure(url);
            }
        }, true);
    }

    /**
     * Finds the record by its stored key, which is the ETag when the download had one and the URL
     * otherwise, and reports a miss as failure with that key.
     */
    @Override
    public void getCachedObjectByKey(final String key, final CacheDaoListener listener) {
        // Check database for exact key match
        PSThreadManager.getInstance().submit(() -> {
            try {
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByKey(key);
                if (listener != null) {
                    if (cachedObject != null) {
                        listener.success(cachedObject);
                    } else {
                        listener.failure(key);
                    }
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
                listener.failure(key);
            }
        }, true);
    }

    /**
     * Builds the file path as directory plus hashed key name, adding a slash only when needed. For
     * example, "/cache" and "/cache/" both give "/cache/" followed by the hashed key, while an
     * empty directory gives "/" followed by the hashed key.
     */
    @Override
    public String getFilePathFromKey(final String key, final String fileDirectory) {
        String cachePath = fileDirectory;
        // The endsWith check keeps a directory that already ends in "/" from gaining a second
        // slash.
        cachePath += ((!TextUtils.isEmpty(fileDirectory) && fileDirectory.endsWith("/")) ? "" : "/");
        cachePath += getHashedName(key);
        return cachePath;
    }

    /**
     * Delegates to the disk cache's own key-to-filename function, so names made here match files
     * written through BufferedDiskBasedCache.
     */
    @Override
    public String getHashedName(String key) {

        return BufferedDiskBasedCache.getFilenameForKey(key);
    }

    /**
     * Deletes the record whose key matches, then its file, on PSThreadManager. The argument must
     * be the stored key, which is the ETag when there was one, not necessarily the URL.
     */
    @Override
    public void deleteCachedFile(final String cacheUrlOrEtag, final CacheDaoListener listener) {

        PSThreadManager.getInstance().submit(() -> {
            try {
                // The record is read first because its full path is needed to find the file after
                // the row is gone.
                CachedObject record = mCacheDatabase.cacheDao().getCachedObjectByKey(cacheUrlOrEtag);
                if(record != null) {
                    // Delete the record + file
                    mCacheDatabase.cacheDao().deleteByKey(cacheUrlOrEtag);
                    // deleteQuietly does not throw, so success is reported with the removed record
                    // even when the file could not be deleted or was already missing.
                    FileUtils.deleteQuietly(new File(record.getFullPath()));
                    if(listener != null) {
                        listener.success(record);
                    }
                } else if(listener != null) {
                    listener.failure(cacheUrlOrEtag);
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
                if(listener != null) {
                    listener.failure(cacheUrlOrEtag);
                }
            }
        }, true);
    }
    /**
     * Deletes every file under dirPath, their records and the directory itself, with nothing
     * excluded.
     */
    @Override
    public void deleteCachedDir(final String dirPath, final CacheDaoListener listener) {
        try {
            // An empty exclusion list is what lets the directory itself be removed in the
            // three-argument form.
            deleteCachedDir(dirPath, new ArrayList<>(0), listener);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
    /**
     * Deletes every file under dirPath, in all nested folders, except those whose absolute path
     * appears in exclusionPaths, removing a matching record for each. The directory itself is
     * removed only when nothing was excluded. The listener is called once at the end.
     */
    @Override
    public void deleteCachedDir(final String dirPath, List<String> exclusionPaths, final CacheDaoListener listener) {
        // Do the heavyweights in the background
        PSThreadManager.getInstance().submit(() -> {
            try {

                File dir = new File(dirPath);
                if(dir.exists() && dir.isDirectory()) {
                    // Passing TrueFileFilter as the directory filter makes listFiles descend into
                    // every subdirectory, so nested files are included, but the directories
                    // themselves are not listed.
                    Collection<File> filesToDelete = FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                    boolean allRecordsDeleted = true;
                    for(File file: filesToDelete) {

                        String fileAbsPath = file.getAbsolutePath();
                        String fileName = file.getName();
                        // Exclusions are compared with File.getAbsolutePath(), so they must be
                        // given in that exact absolute form; relative paths never match and those
                        // files are deleted.
                        if(!exclusionPaths.contains(fileAbsPath)) {
                            // Delete record & file
                            mCacheDatabase.cacheDao().deleteByPathAndFilename(dirPath, fileName);

                            // The flag ends up false if any file could not be deleted, which turns
                            // the final callback into a failure even though the other files are
                            // gone.
                            boolean fileDeleted = FileUtils.deleteQuietly(file);
                            if(allRecordsDeleted && !fileDeleted) {
                                allRecordsDeleted = false;
                            }
                        }
                    }
                    try {
                        // Excluded files stay, and so does their directory.
                        if(exclusionPaths.isEmpty()) {
                            // Only an empty exclusion list lets the directory go, since
                            // deleteDirectory would also remove the files that were meant to stay.
                            FileUtils.deleteDirectory(dir);
                        }
                    } catch (Throwable e) {
                        // A NoSuchMethodError from the directory removal is only logged; other
                        // throwables are wrapped and reported, and in both cases the listener is
                        // still called below.
                        if (e instanceof NoSuchMethodError) {
                            String errorMessage = "NoSuchMethodError: " + e.getMessage();
                            Log.w(TAG, errorMessage);
                        } else {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(new Exception(e.getMessage()));
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                    // Answered once, after every file was handled.
                    if(listener != null) {
                        // Success passes a null entry because no single record stands for a whole
                        // directory.
                        if(allRecordsDeleted) {
                            listener.success(null);
                        } else {
                            listener.failure(dirPath);
                        }
                    }
                } else if(listener != null) {
                    // No dir, nothing to do here
                    listener.failure(dirPath);
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }, true);
    }

    /**
     * Removes only the database row for key, on the calling thread, and leaves any file in place.
     * Because it is synchronous, its listener has been called by the time this method returns.
     */
    @Override
    public void deleteCachedRecordByKey(String key, final CacheDaoListener listener) {
        try {
            // Success is reported whether or not a row with this key existed, because the delete's
            // result is not checked.
            mCacheDatabase.cacheDao().deleteByKey(key);
            if(listener != null) {
                listener.success(null);
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
            if(listener != null) {
                listener.failure(key);
            }
        }
    }

    /**
     * Writes the changed fields of an existing record on PSThreadManager with update rather than
     * upsert, then reports the same object back on success.
     */
    @Override
    public void updateCachedObject(final CachedObject cachedObject, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // The DAO's update is the only step here; nothing on disk is touched.
                mCacheDatabase.cacheDao().update(cachedObject);
                if(listener != null) {
                    listener.success(cachedObject);
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
                if(listener != null) {
                    listener.failure(cachedObject.getKey());
                }
            }
        }, true);
    }

    /**
     * Reads the entry's file using its stored full path and zip flag.
     */
    @Override
    public byte[] getCachedBytesFromDisk(CachedObject cached) {
        return getCachedBytesFromDisk(cached.getFullPath(), cached.isFromZip());
    }

    /**
     * Returns the cached file's bytes, or the initial empty array when the file is missing or
     * reading fails.
     */
    @Override
    public byte[] getCachedBytesFromDisk(String fullPath, boolean fromZip) {
        // This empty array is the result when the file does not exist or an exception is thrown,
        // so callers should check the length before using the bytes.
        byte[] bytes = new byte[0];
        try {
            // Parse the path
            Uri cachePath = Uri.parse(Uri.decode(fullPath));
            File possibleCacheFile = new File(cachePath.getPath());
            if (possibleCacheFile.exists()) {
                if (fromZip) {
                    // Zip entries are plain files and are read byte for byte; other entries are
                    // read through the request queue's disk cache, and their data field is
                    // returned.
                    bytes = FileUtils.readFileToByteArray(possibleCacheFile);
                } else {
                    // Cached entries are read through the request queue's disk cache
                    bytes = RequestQueueSingleton.getInstance().getEntryFromDisk(possibleCacheFile).data;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error reading from: " + fullPath + ", isFromZip: " + fromZip);
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
        return bytes;
    }

    /**
     * Removes records whose file no longer exists, or that have no path at all, then calls
     * startupVerdict once. The verdict is true only when every such record was removed, or when
     * there was nothing to remove. Reading the records runs on the calling thread.
     */
    @Override
    public void dbCleanup(final ReaderManager.StartupListener startupListener) {
        try {
            // All records are loaded at once, so this call's cost grows with the size of the cache
            // table.
            List<CachedObject> allCachedObjects = mCacheDatabase.cacheDao().getAllCachedObjects();
            final List<CachedObject> casualties = new ArrayList<>();
            for(CachedObject obj: allCachedObjects) {
                String fullPath = obj.getFullPath();
                // A record with a null full path cannot point at any file, so it is collected the
                // same way as one whose file is gone.
                if(fullPath != null) {
                    if(!new File(fullPath).exists()) {
                        casualties.add(obj);
                    }
                } else {
                    // No path, categorize this as a casualty that should be collected
                    casualties.add(obj);
                }
            }

            // Wait for all deletions to complete, then report the verdict
            final List<Boolean> deleted = new ArrayList<>();
            // Each deletion calls back before deleteCachedRecordByKey returns, so the counting
            // list is filled one entry per record during this loop, and the last callback gives
            // the verdict.
            if(!casualties.isEmpty()) {
                for(CachedObject obj : casualties) {
                    // Records are deleted by key; two collected records that share a key both
                    // produce a callback, so the count still reaches the size of casualties.
                    deleteCachedRecordByKey(obj.getKey(), new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cacheEntry) {
                            try {
                                deleted.add(true);
                                if(deleted.size() == casualties.size()) {
                                    // Finished :) A failed delete before this one still fails the verdict
                                    startupListener.startupVerdict(!deleted.contains(false));
                                }
                            } catch (Exception e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                ReaderManager.getInstance().reportError(contentException);
                            }
                        }
                        @Override
                        public void failure(String key) {
                            try {
                                deleted.add(false);
                                // The last callback being a failure makes the verdict false no
                                // matter how the earlier deletions went.
                                if(deleted.size() == casualties.size()) {
                                    startupListener.startupVerdict(false);
                                }
                            } catch (Exception e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                ReaderManager.getInstance().reportError(contentException);
                            }
                        }
                    });
                }
            } else {
                // Nothing to clean up
                startupListener.startupVerdict(true);
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

}
