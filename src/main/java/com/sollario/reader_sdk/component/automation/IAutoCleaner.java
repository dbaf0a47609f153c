/*
 * Age-based purge of stored editions: setPurgeTimeInDays records the interval, getSelectedInterval
 * reads it back, and cleanUp applies it, reporting one verdict through the startup listener.
 */
package com.sollario.reader_sdk.component.automation;

import com.sollario.reader_sdk.ReaderManager;

public interface IAutoCleaner {

    /**
     * Keeps the choice: editions older than days are deleted, or nothing when enabled is false.
     * cleanNow runs cleanUp(listener) at once.
     */
    void setPurgeTimeInDays(boolean enabled, int days, boolean cleanNow, ReaderManager.StartupListener listener);

    /**
     * The chosen number of days; -1 when off.
     */
    int getSelectedInterval();

    /**
     * Deletes the stored editions older than the chosen number of days; the verdict (true when all
     * were deleted, or when off) comes on the main thread.
     */
    void cleanUp(ReaderManager.StartupListener listener);
}
