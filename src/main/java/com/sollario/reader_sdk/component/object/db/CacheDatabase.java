/*
 * Gives access to the Room cache database through one shared instance, built by initDb.
 */
package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

/**
 * The cache records. One database per application.
 */
@Database(entities = {CachedObject.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    private static CacheDatabase sInstance;
    private static Application sApplication;

    public abstract CacheDao cacheDao();

    public static synchronized CacheDatabase initDb(Application application) {
        // A different Application object gets a newly built database handle, while the same one
        // gets the existing instance back; synchronized keeps two threads from building it at
        // once.
        if (sInstance == null || sApplication != application) {
            // allowMainThreadQueries lets CacheDao calls run on the UI thread without Room
            // throwing.
            sInstance = Room.databaseBuilder(application, CacheDatabase.class, "ps_cache.db")
                    .allowMainThreadQueries()
                    .build();
            sApplication = application;
        }
        return sInstance;
    }
}
