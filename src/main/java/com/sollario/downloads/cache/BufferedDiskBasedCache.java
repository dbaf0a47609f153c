/*
 * Extends Volley's DiskBasedCache without changing its behaviour. It only adds a public static
 * form of the key-to-filename rule, which RequestQueueSingleton uses to name the files it writes
 * itself.
 */
package com.sollario.downloads.cache;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache, with its file naming open to the cache records so that a record's file and
 * the cache's own file for the same key carry the same name.
 */
public class BufferedDiskBasedCache extends DiskBasedCache {

    public BufferedDiskBasedCache(File rootDirectory) {
        super(rootDirectory);
    }

    /**
     * Joins the decimal String.hashCode of the key's first half and of its second half. Example:
     * "abcd" gives "ab" → 3105 and "cd" → 3169, so the name is "31053169". For an odd length the
     * shorter half comes first: "abc" gives "a" → 97 and "bc" → 3137, so "973137". Negative hashes
     * keep their minus sign.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        return String.valueOf(key.substring(0, firstHalfLength).hashCode())
                + key.substring(firstHalfLength).hashCode();
    }
}
