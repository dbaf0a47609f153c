/*
 * A single callback, given the position of the image that became the main one.
 */
package com.sollario.reader_sdk.component.listener;

public interface OnMainImageChangedListener
{
    /**
     * @param isManualScroll true when the user scrolled, false when the code did
     */
    void onMainImageChanged(int position, boolean isManualScroll);
}
