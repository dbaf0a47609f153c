/*
 * Reads and writes cache records in the cached_objects table. Records are looked up by cache key,
 * ETag or hashed URL, and deleted by key or by directory and file name.
 */
package com.sollario.reader_sdk.component.object.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.util.List;

@Dao
public interface CacheDao {

    /**
     * A record whose primary key already exists is replaced instead of rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(CachedObject cachedObject);

    @Update
    void update(CachedObject cachedObject);

    @Query("SELECT * FROM cached_objects WHERE cacheKey = :key LIMIT 1")
    CachedObject getCachedObjectByKey(String key);

    /**
     * Several records can share a value; LIMIT 1 returns only one of them, and null when none
     * match.
     */
    @Query("SELECT * FROM cached_objects WHERE etag = :etag LIMIT 1")
    CachedObject getCachedObjectByEtag(String etag);

    @Query("SELECT * FROM cached_objects WHERE hashedUrl = :hashedUrl LIMIT 1")
    CachedObject getCachedObjectByHashedUrl(String hashedUrl);

    @Query("SELECT * FROM cached_objects")
    List<CachedObject> getAllCachedObjects();

    @Query("DELETE FROM cached_objects WHERE cacheKey = :key")
    void deleteByKey(String key);

    /**
     * A directory matches with or without its trailing separators.
     */
    @Query("DELETE FROM cached_objects WHERE rtrim(dirPath, '/') = rtrim(:dirPath, '/') AND filename = :filename")
    void deleteByPathAndFilename(String dirPath, String filename);
}
