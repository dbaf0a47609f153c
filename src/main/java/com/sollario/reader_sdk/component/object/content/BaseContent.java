/*
 * Abstract base holding a content item's identity, storage location, source and flags, with
 * getters and setters that implement IContent. Only two members do more than store a value:
 * setContentDir makes the directory end with a slash, and getFullPath joins the directory and the
 * file name. At this level an item holds no child items: hasContent is false and addContent
 * refuses everything.
 */
package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Fields every content item shares. The boolean fields carry no m prefix so that Room matches
 * them to their isX/setIsX accessors.
 */
public abstract class BaseContent implements IContent, Serializable {
    @NonNull
    private String mId = "";
    private String mParentId;
    private String mName;
    private String mContentDir;
    private String mFileName;
    private String mContentType;
    private String mPageType;
    private String mUrl;
    private String mKey;
    private boolean isBookmarked;
    private boolean isDownloaded;
    private boolean isFromCache;
    private boolean isFromZip;
    private boolean isEncrypted;

    @NonNull
    @Override
    public String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    @Override
    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getDisplayName() {
        // Same value as getName here, so an unnamed item shows null.
        return mName;
    }

    @Override
    public String getContentDir() {
        return mContentDir;
    }

    public void setContentDir(String contentDir) {
        // "cache/ed" becomes "cache/ed/", "cache/ed/" and null are kept as they are, and an empty
        // string becomes "/" because it does not end with a slash.
        mContentDir = (contentDir == null || contentDir.endsWith("/")) ? contentDir : contentDir + "/";
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String getFullPath() {
        // Returns null when either part is null or empty. Otherwise "cache/ed/" and "p1.pdf" give
        // "cache/ed/p1.pdf", and the slash added by setContentDir makes plain concatenation
        // enough.
        if (TextUtils.isEmpty(mContentDir) || TextUtils.isEmpty(mFileName)) {
            return null;
        }
        return mContentDir + mFileName;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String getPageType() {
        return mPageType;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    @Override
    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    @Override
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    @Override
    public boolean isFromCache() {
        return isFromCache;
    }

    public void setIsFromCache(boolean fromCache) {
        isFromCache = fromCache;
    }

    @Override
    public boolean isFromZip() {
        return isFromZip;
    }

    public void setIsFromZip(boolean fromZip) {
        isFromZip = fromZip;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    @Override
    public boolean hasContent() {
        // A plain item has no children, so this is always false.
        return false;
    }

    @Override
    public boolean addContent(IContent content) {
        // Accepts nothing: the item is not stored and false is returned.
        return false;
    }
}
