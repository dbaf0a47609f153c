/*
 * Room entity for the cached_objects table: one row per cached file, holding its key, source URL,
 * etag, file location, expiry and flags. data and contentOptions are @Ignore, so they live only in
 * memory and carry bytes and request options between the downloads and cache managers.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;

import java.io.File;

/**
 * The record of one cached file: where it lives and what it was fetched as. The key is the etag
 * when the download had one, otherwise the URL.
 */
@Entity(tableName = "cached_objects")
public class CachedObject {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "cacheKey")
    private String key = "";
    private String url;
    private String hashedUrl;
    /**
     * Sent as If-None-Match when this copy is revalidated; null when the server sent no ETag.
     */
    public String etag;
    private String filename;
    private String dirPath;
    private boolean isFromZip;
    private boolean isFromCache;
    /**
     * Time (ms) after which the copy must be revalidated; 0 when the server set none.
     */
    private long expires;

    /**
     * The file's bytes when they are at hand; not stored.
     */
    @Ignore
    public byte[] data;
    @Ignore
    private ContentOptions contentOptions;

    /**
     * Null when the record names no directory or file.
     */
    public String getFullPath() {
        // Both parts are needed; callers treat null as "no file", as fetch does when it drops a
        // record.
        if (dirPath == null || filename == null) {
            return null;
        }
        // File joins the parts with one separator whether or not dirPath ends in one: "/x/ed/"
        // with "p1" and "/x/ed" with "p1" both give "/x/ed/p1".
        return new File(dirPath, filename).getPath();
    }

    public boolean isExpired() {
        // Zero never expires; otherwise the copy is expired once the clock passes the value, so
        // expires 1 is always expired and now plus 60000 expires a minute later.
        return expires > 0 && System.currentTimeMillis() > expires;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public void setKey(@NonNull String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHashedUrl() {
        return hashedUrl;
    }

    public void setHashedUrl(String hashedUrl) {
        this.hashedUrl = hashedUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public boolean isFromZip() {
        return isFromZip;
    }

    public void setIsFromZip(boolean isFromZip) {
        this.isFromZip = isFromZip;
    }

    public boolean isFromCache() {
        return isFromCache;
    }

    public void setIsFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public ContentOptions getContentOptions() {
        return contentOptions;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        this.contentOptions = contentOptions;
    }
}
