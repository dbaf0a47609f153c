/*
 * Builds popup pages from a popup id, and their decryption never fails.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.os.Bundle;

/**
 * The popup article page the reader opens for OPEN_POPUP.
 */
public class PSPopupPageFragment extends PopupPageFragment {

    public static PSPopupPageFragment newInstance(String popupId) {
        Bundle args = new Bundle();
        // The popup id is stored as the content id, which setupArguments reads into mContentId.
        args.putString(ARG_CONTENT_ID, popupId);
        PSPopupPageFragment fragment = new PSPopupPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Popup articles arrive as plain HTML.
     */
    @Override
    public boolean decrypt() {
        // Always true, so a page flagged as encrypted still loads as it is.
        return true;
    }
}
