/*
 * Declares the Room database that holds the pages and editions tables, storing each Date as epoch
 * milliseconds through DateConverter.
 */
package com.sollario.reader_sdk.component.object.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.Date;

/**
 * The content database: stored editions and the pages (edition pages and popups) of editions
 * fetched, with their bookmark and saved state.
 */
@Database(entities = {ReaderPage.class, ReaderEdition.class}, version = 1, exportSchema = false)
@TypeConverters(ContentDatabase.DateConverter.class)
public abstract class ContentDatabase extends RoomDatabase {

    public static final String NAME = "ps_content.db";

    public abstract ContentDao contentDao();

    // Room converts every Date column through these two methods; null maps to null both ways, and
    // e.g. 1000 becomes one second after the epoch and back.
    public static class DateConverter {
        @TypeConverter
        public static Date toDate(Long millis) {
            return millis == null ? null : new Date(millis);
        }

        @TypeConverter
        public static Long toMillis(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
