/*
 * Keeps the purge interval in the app's private preferences under one key, with -1 for off.
 * cleanUp reads it, turns it into a cutoff time, asks the content manager for the downloaded
 * editions, picks those dated before the cutoff and deletes each through the edition manager. An
 * atomic countdown over the delete callbacks lets the last one to answer post the single verdict
 * on the UI thread. Any failure along the way makes the verdict false.
 */
package com.sollario.reader_sdk.component.automation;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Deletes stored editions whose date is more than the chosen number of days ago, through the
 * edition manager. Off until chosen.
 */
public class PSAutoCleanerAfterDays implements IAutoCleaner {
    private static final String TAG = "PS_" + PSAutoCleanerAfterDays.class.getSimpleName();
    private static final String PREFS_FILE = "ps_autocleaner";
    private static final String PREFS_DAYS = "purgeTimeInDays";
    /**
     * There are 86,400,000 ms in a day. Because DAY_MS is a long, days * DAY_MS cannot overflow
     * int: 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final ReaderManager mReaderManager;

    public PSAutoCleanerAfterDays(ReaderManager readerManager) {
        mReaderManager = readerManager;
    }

    @Override
    public void setPurgeTimeInDays(boolean enabled, int days, boolean cleanNow, ReaderManager.StartupListener listener) {
        try {
            // Turning the cleaner off stores -1 whatever days was, and a negative days value while
            // enabled also reads as off in cleanUp.
            getPrefs().edit().putInt(PREFS_DAYS, enabled ? days : -1).apply();
            // apply() updates the in-memory preferences at once, so cleanUp already sees the new
            // interval.
            if (cleanNow) {
                cleanUp(listener);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public int getSelectedInterval() {
        try {
            return getPrefs().getInt(PREFS_DAYS, -1);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            // A failed read counts as off.
            return -1;
        }
    }

    @Override
    public void cleanUp(final ReaderManager.StartupListener listener) {
        try {
            int days = getSelectedInterval();
            if (days < 0) {
                // Off is reported as success without calling the content manager.
                verdict(listener, true);
                return;
            }
            // With days 7 the cutoff is 604,800,000 ms before now. With days 0 the cutoff is now,
            // so every dated downloaded edition qualifies.
            final long cutoff = System.currentTimeMillis() - days * DAY_MS;
            ContentOptions options = new ContentOptions();
            options.downloaded = true;
            mReaderManager.getContentManager().getPublication(options, new IContentManager.IContentListener<ReaderPublication>() {
                @Override
                public void deliverContent(ReaderPublication publication) {
                    List<ReaderEdition> old = new ArrayList<>();
                    for (ReaderEdition edition : publication.getEditions()) {
                        // Editions without a date are never deleted, and an edition dated exactly
                        // at the cutoff is kept.
                        if (edition.getDate() != null && edition.getDate().getTime() < cutoff) {
                            old.add(edition);
                        }
                    }
                    if (old.isEmpty()) {
                        verdict(listener, true);
                        return;
                    }
                    // Starts at the number of deletes. Only the callback that brings it to zero
                    // reports, so the verdict is posted once even when callbacks arrive on
                    // different threads; with three editions, only the third answer posts.
                    final AtomicInteger remaining = new AtomicInteger(old.size());
                    // Stays true only if no delete fails.
                    final AtomicBoolean allDeleted = new AtomicBoolean(true);
                    for (ReaderEdition edition : old) {
                        mReaderManager.getEditionManager().deleteEdition(edition.getEditionGuid(), new LoadingCallback() {
                            @Override
                            public void loaded(boolean launched) {
                                if (remaining.decrementAndGet() == 0) {
                                    verdict(listener, allDeleted.get());
                                }
                            }

                            @Override
                            public void failed(ContentException exception) {
                                allDeleted.set(false);
                                // A failure also counts down, so a failed delete still lets the
                                // last callback post the verdict.
                                loaded(false);
                            }
                        });
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    // If the downloaded editions cannot be listed, nothing is deleted and the
                    // verdict is false.
                    verdict(listener, false);
                }
            });
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            // An exception thrown in this method, before the asynchronous callbacks run, still
            // gives the listener a false verdict.
            verdict(listener, false);
        }
    }

    private SharedPreferences getPrefs() {
        return mReaderManager.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private static void verdict(final ReaderManager.StartupListener listener, final boolean success) {
        // With no listener the clean-up still runs; only the verdict is dropped.
        if (listener != null) {
            PSThreadManager.getInstance().submitOnUiThread(() -> listener.startupVerdict(success));
        }
    }
}
