/*
 * Maps a popup page id to the fragment that displays that popup article.
 */
package com.sollario.reader_sdk.component.reader.popups;

import androidx.fragment.app.Fragment;

public interface IPopupManager {

    /**
     * The fragment that shows the popup article with this page id.
     */
    Fragment getPopupFragment(String popupId);
}
