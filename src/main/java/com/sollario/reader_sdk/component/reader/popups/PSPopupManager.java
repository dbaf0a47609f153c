/*
 * Builds a fresh PSPopupPageFragment on every call; nothing is cached, so two calls with one id
 * give two separate fragments.
 */
package com.sollario.reader_sdk.component.reader.popups;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;

public class PSPopupManager implements IPopupManager {

    @Override
    public Fragment getPopupFragment(String popupId) {
        return PSPopupPageFragment.newInstance(popupId);
    }
}
