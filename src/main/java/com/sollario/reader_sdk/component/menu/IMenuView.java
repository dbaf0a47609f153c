/*
 * Contract for a menu view: a loaded flag with getter and setter, a refresh, a way to push new
 * menu and navigation-bar config with an optional refresh, teardown, and the EditionState it
 * carries.
 */
package com.sollario.reader_sdk.component.menu;

import com.sollario.reader_sdk.component.config.EditionState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;

/**
 * A view that shows the reader's menu from the config.
 */
public interface IMenuView {

    boolean isLoaded();

    void setLoaded(boolean loaded);

    void onDestroy();

    void refreshMenu();

    void updateMenuContent(PSConfigMenu config, PSConfigNavigationBarItems configItems, boolean refresh);

    EditionState getEditionState();

    void setEditionState(EditionState editionState);
}
