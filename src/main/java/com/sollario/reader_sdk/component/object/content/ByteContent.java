/*
 * Wraps a cache record as content: the constructor copies the record's bytes, key and zip and
 * cache flags, and splits its full path into the parent directory and the file name.
 */
package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.io.File;

/**
 * The bytes of a downloaded file, with the file's place in the cache.
 */
public class ByteContent extends SimpleContent<byte[]> {

    public ByteContent() {
    }

    public ByteContent(CachedObject cachedObject) {
        setContent(cachedObject.data);
        setKey(cachedObject.getKey());
        setIsFromZip(cachedObject.isFromZip());
        setIsFromCache(cachedObject.isFromCache());
        String fullPath = cachedObject.getFullPath();
        // Without a full path, the directory and file name stay unset.
        if (fullPath != null) {
            File file = new File(fullPath);
            setContentDir(file.getParent());
            setFileName(file.getName());
        }
    }
}
