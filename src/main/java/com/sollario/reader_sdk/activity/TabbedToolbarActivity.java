/*
 * Extends the toolbar screen: the header title becomes a search field, and edition and
 * all-editions tabs are added under it. onTabSelected and onTabUnselected are not implemented
 * here, so subclasses handle tab changes.
 */
package com.sollario.reader_sdk.activity;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * A CustomToolbarActivity whose header holds a search field and two tabs: this edition (0) and
 * all editions (1).
 */
public abstract class TabbedToolbarActivity extends CustomToolbarActivity implements TabLayout.OnTabSelectedListener {

    private static final String TAG = "PS_" + TabbedToolbarActivity.class.getSimpleName();

    protected TabLayout mTabLayout;

    @Override
    public void setupToolbar() {
        // Runs first so the header bar and toolbar exist and the bar's middle slot is built.
        super.setupToolbar();
        try {
            mNavigationBar.addSearchTitle();
            // Forced visible, because the search field is needed even when the config gives no
            // header and setupNavBar hid the bar.
            mNavigationBar.setVisibility(View.VISIBLE);

            mTabLayout = new TabLayout(this);
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.search_tab_edition));
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.search_tab_all));
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            mToolbar.addView(mTabLayout);
            // Added after the tabs, so the automatic selection of the first tab reaches no
            // listener and no subclass code runs during setup.
            mTabLayout.addOnTabSelectedListener(this);
            updateTheme();
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Applies the screen settings' text colour to the tabs.
     */
    protected void updateTheme() {
        try {
            PSConfigGenericViewSettings settings = getConfigSettings();
            if (settings != null && settings.textColor != 0) {
                // Selected and unselected text share one colour; only the indicator marks the
                // selected tab.
                mTabLayout.setTabTextColors(settings.textColor, settings.textColor);
                mTabLayout.setSelectedTabIndicatorColor(settings.textColor);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Reselecting a tab does nothing.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
