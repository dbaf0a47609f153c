/*
 * Holds the menu config and optional navigation-bar extras and turns them into rows for one or two
 * drawer panels. The working order is PSMenuView.setup, then addViewWithGravity to place the panel
 * and record its list, then setupAdapter on that list. Later config changes go through
 * updateConfig or updateNavBarExtras followed by updateAdapter, because neither setter touches any
 * list. Every public method except onDestroy catches its own exceptions and reports them through
 * ReaderManager.
 */
package com.sollario.reader_sdk.component.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the menu's drawer panels and their lists from the config's PSConfigMenu: the header row,
 * then the items, then any navigation-bar extras.
 */
public class PSMenuHelper {

    private static final String TAG = "PS_" + PSMenuHelper.class.getSimpleName();
    private static final int DRAWER_WIDTH_DP = 300;

    /** Which items a list shows; All is every item. */
    public enum TargetViewDirection {
        All
    }

    /**
     * Set by addViewWithGravity; a side that never received a panel keeps null here.
     */
    public View leftDrawer;
    public View rightDrawer;
    public RecyclerView leftRecycler;
    public RecyclerView rightRecycler;

    private final Context mContext;
    /**
     * Read again on every setupAdapter and updateAdapter call; updateConfig replaces it as a
     * whole.
     */
    private PSConfigMenu mConfig;
    /**
     * Null until updateNavBarExtras is called; while null, only the header and the menu items
     * produce rows.
     */
    private PSConfigNavigationBarItems mNavBarExtras;

    public PSMenuHelper(Context context, PSConfigMenu config) {
        mContext = context;
        mConfig = config;
    }

    public PSConfigMenu getConfig() {
        return mConfig;
    }

    public void updateConfig(PSConfigMenu config) {
        mConfig = config;
    }

    public void updateNavBarExtras(PSConfigNavigationBarItems navBarExtras) {
        mNavBarExtras = navBarExtras;
    }

    /**
     * Puts the menu panel into the drawer on the given side and takes its list for that side.
     */
    public void addViewWithGravity(DrawerLayout drawerLayout, PSMenuView menuView, int gravity) {
        try {
            // 300 dp times the density: at 2.625 this is 787.5, and the cast truncates it to 787
            // px.
            int width = (int) (DRAWER_WIDTH_DP * mContext.getResources().getDisplayMetrics().density);
            drawerLayout.addView(menuView, new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT, gravity));
            // Only Gravity.START fills the left fields. Any other value, including Gravity.LEFT,
            // which is a different constant, lands in the right-side fields.
            if (gravity == Gravity.START) {
                leftDrawer = menuView;
                // getRecyclerView stays null until PSMenuView.setup has run, so calling this first
                // records a null list.
                leftRecycler = menuView.getRecyclerView();
            } else {
                rightDrawer = menuView;
                rightRecycler = menuView.getRecyclerView();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Fills the list, scrolls it to the position and marks its menu panel loaded.
     */
    public void setupAdapter(RecyclerView recycler, View.OnClickListener itemClickListener, int position,
                             TargetViewDirection direction, LoadingCallback loadingCallback) {
        try {
            // Each call makes a new adapter with the settings as they are now. The adapter keeps
            // those settings, so a later updateConfig restyles rows only after another
            // setupAdapter.
            PSMenuListAdapter adapter = new PSMenuListAdapter(itemClickListener, mConfig.settings);
            recycler.setAdapter(adapter);
            updateAdapter(recycler, position, direction);
            // The flag is set only when the list sits directly in a PSMenuView, which is where
            // PSMenuView.setup puts it.
            if (recycler.getParent() instanceof PSMenuView) {
                ((PSMenuView) recycler.getParent()).setLoaded(true);
            }
            if (loadingCallback != null)
                loadingCallback.loaded(true);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            if (loadingCallback != null)
                loadingCallback.failed(ce);
        }
    }

    /**
     * Rebuilds the list's rows from the current config.
     */
    public void updateAdapter(RecyclerView recycler, int position, TargetViewDirection direction) {
        try {
            // A list with no adapter, or with an adapter of another type, is left as is without
            // any error.
            if (recycler.getAdapter() instanceof PSMenuListAdapter) {
                PSMenuListAdapter adapter = (PSMenuListAdapter) recycler.getAdapter();
                // The header is set before the items. getItemStates puts the same header state
                // object first in the list, and the adapter finds that row by identity.
                adapter.setHeader(mConfig.header != null ? mConfig.header.getCurrentConfigItemState() : null);
                adapter.setItems(getItemStates());
                // One full reload after both the header and the items have been replaced.
                adapter.notifyDataSetChanged();
                recycler.scrollToPosition(position);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Applies the menu's background colour to a panel, white when none is set.
     */
    public void updateMenuViews(View menuView) {
        try {
            if (menuView != null) {
                // Null settings count as 0. Colour 0 is fully transparent and becomes white, while
                // opaque black (0xFF000000) is non-zero and is kept.
                int colour = mConfig.settings != null ? mConfig.settings.backgroundColor : 0;
                menuView.setBackgroundColor(colour != 0 ? colour : Color.WHITE);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Releases the list's rows.
     */
    public void onDestroy(RecyclerView recycler) {
        // Has no try block, so a null list throws to the caller.
        recycler.setAdapter(null);
    }

    /**
     * Rows come in a fixed order: header, menu items, left extras, right extras. For example, a
     * header, three items of which one has no state, and one left extra give four rows, with the
     * header at position 0.
     */
    private List<PSConfigItemState> getItemStates() {
        List<PSConfigItemState> states = new ArrayList<>();
        if (mConfig.header != null)
            addState(states, mConfig.header);
        for (PSConfigItem item : mConfig.items)
            addState(states, item);
        if (mNavBarExtras != null) {
            for (PSConfigItem item : mNavBarExtras.left)
                addState(states, item);
            for (PSConfigItem item : mNavBarExtras.right)
                addState(states, item);
        }
        return states;
    }

    private void addState(List<PSConfigItemState> states, PSConfigItem item) {
        // An item with no current state adds no row instead of adding a null.
        PSConfigItemState state = item.getCurrentConfigItemState();
        if (state != null)
            states.add(state);
    }
}
