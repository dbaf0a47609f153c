/*
 * Hosts a configurable side menu in a drawer layout and defers menu actions until the drawer has
 * finished closing. setup stores the helper, its config and the loading callback, optionally wires
 * a toolbar toggle, registers a close listener and builds the menu view, then setupListViews
 * attaches that view and its adapter on the side chosen by getOpensFrom. A click on an item stores
 * its Action in this layout's tag under tag_itemAction and closes the drawer. When a drawer
 * closes, the listener hands the stored action to the action manager. Every public method catches
 * its own exceptions and reports them through ReaderManager instead of throwing.
 */
package com.sollario.reader_sdk.component.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.config.EditionState;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

public class PSMenuDrawer extends DrawerLayout implements IMenuView {

    /**
     * Prefixed with "PS_"; passed as the source of every ContentException this class reports.
     */
    private static final String TAG = "PS_" + PSMenuDrawer.class.getSimpleName();

    /**
     * Supplies the left and right drawer views and recyclers; stays null until setup runs, so the
     * public methods check it first and otherwise do nothing.
     */
    private PSMenuHelper mMenuHelper;
    private LoadingCallback mLoadingCallback;
    /**
     * Decides which side the menu uses through getOpensFrom; set from the helper in setup and
     * replaced by updateMenuContent.
     */
    private PSConfigMenu mConfig;
    /**
     * Null until setup runs; isLoaded treats that as already loaded.
     */
    private PSMenuView mMenuView;
    /**
     * Kept so onDestroy can unregister the exact instance that setup added.
     */
    private DrawerLayout.DrawerListener mMenuDrawerListener;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private EditionState mEditionState;

    public PSMenuDrawer(Context context) {
        super(context);

        // All three constructors end here, so setup must still be called before the drawer has any
        // content.
        init(context);
    }

    public PSMenuDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PSMenuDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Overridden methods
     */

    /**
     * Closes the menu drawer
     */
    public void closeDrawer() {
        // Closes both drawers when both exist, otherwise whichever one exists; does nothing when
        // the helper or both drawers are null.
        try {
            if(mMenuHelper != null) {
                if (mMenuHelper.leftDrawer != null && mMenuHelper.rightDrawer != null) {
                    this.closeDrawer(mMenuHelper.leftDrawer);
                    this.closeDrawer(mMenuHelper.rightDrawer);
                } else if (mMenuHelper.leftDrawer != null) {
                    this.closeDrawer(mMenuHelper.leftDrawer);
                } else if (mMenuHelper.rightDrawer != null) {
                    this.closeDrawer(mMenuHelper.rightDrawer);
                }
            }
        } catch (Exception e) {
            // Failures are wrapped with TAG, reported through ReaderManager and swallowed, so
            // callers never see an exception from this method; the same pattern repeats throughout
            // the class.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Get the current menu helper instance
     */
    public PSMenuHelper getMenuHelper() {
        return mMenuHelper;
    }

    /**
     * Opens the menu drawer
     */
    public void openDrawer() {
        // Same selection as closeDrawer: both drawers when both exist, else the one that does.
        try {
            if(mMenuHelper != null) {
                if (mMenuHelper.leftDrawer != null && mMenuHelper.rightDrawer != null) {
                    this.openDrawer(mMenuHelper.leftDrawer);
                    this.openDrawer(mMenuHelper.rightDrawer);
                } else if (mMenuHelper.leftDrawer != null) {
                    this.openDrawer(mMenuHelper.leftDrawer);
                } else if (mMenuHelper.rightDrawer != null) {
                    this.openDrawer(mMenuHelper.rightDrawer);
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Open the drawer menu in the set direction
     * @param gravity, the {@link Gravity} direction to open the drawer
     * @param animate, not used
     **/
    @Override
    public void openDrawer(int gravity, boolean animate) {
        // START opens the left drawer, falling back to the right one when there is no left; END
        // opens only the right drawer; any other gravity value opens nothing.
        try {
            if(mMenuHelper != null) {
                if (gravity == Gravity.START) {
                    if (mMenuHelper.leftDrawer != null) {
                        this.openDrawer(mMenuHelper.leftDrawer);
                    } else if (mMenuHelper.rightDrawer != null) {
                        this.openDrawer(mMenuHelper.rightDrawer);
                    }
                } else if (gravity == Gravity.END) {
                    if (mMenuHelper.rightDrawer != null) {
                        this.openDrawer(mMenuHelper.rightDrawer);
                    }
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Public methods
     */

    /**
     * Check if the drawer is open
     * @return Boolean, state for if the drawer menu is open
     */
    public boolean isDrawerOpen() {
        // The left drawer wins when it exists; the right one is checked only when there is no
        // left.
        try {
            if(mMenuHelper != null) {
                if (mMenuHelper.leftDrawer != null)
                    return this.isDrawerOpen(mMenuHelper.leftDrawer);
                else if (mMenuHelper.rightDrawer != null)
                    return this.isDrawerOpen(mMenuHelper.rightDrawer);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }

        // Reached when the helper is null, neither drawer exists or the check threw; then the
        // answer comes from the layout's own state for the END side.
        return this.isDrawerOpen(Gravity.END);
    }

    @Override
    public boolean isLoaded() {
        // No menu view yet counts as loaded, so a drawer that was never set up does not hold up
        // callers waiting on loading.
        return mMenuView == null || mMenuView.isLoaded();
    }

    @Override
    public void setLoaded(boolean loaded) {
        try {
            if(mMenuView != null) {
                mMenuView.setLoaded(loaded);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Handle menu on destroy calls
     */
    @Override
    public void onDestroy() {
        // Releases whichever recyclers exist through the helper, then drops the close listener.
        try {
            if(mMenuHelper != null) {
                if (mMenuHelper.leftRecycler != null)
                    mMenuHelper.onDestroy(mMenuHelper.leftRecycler);
                if (mMenuHelper.rightRecycler != null)
                    mMenuHelper.onDestroy(mMenuHelper.rightRecycler);
            }

            // Once removed, closing the drawer no longer dispatches stored actions.
            removeDrawerListener(mMenuDrawerListener);
            mMenuDrawerListener = null;
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Refresh the menu content
     */
    @Override
    public void refreshMenu() {
        // The work is posted to the view's queue, so it runs later on the UI thread rather than
        // inside the caller.
        post(() -> {
            try {
                if(mMenuHelper != null) {
                    // getOpensFrom only ever returns START or END, so exactly one branch runs; it
                    // refreshes the views and adapter of that side only.
                    switch (getOpensFrom()) {
                        case Gravity.START:
                            mMenuHelper.updateMenuViews(mMenuHelper.leftDrawer);
                            mMenuHelper.updateAdapter(mMenuHelper.leftRecycler, 0, PSMenuHelper.TargetViewDirection.All);
                            break;
                        case Gravity.END:
                            mMenuHelper.updateMenuViews(mMenuHelper.rightDrawer);
                            mMenuHelper.updateAdapter(mMenuHelper.rightRecycler, 0, PSMenuHelper.TargetViewDirection.All);
                            break;
                    }
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        });
    }

    /**
     * Shorthand for the full setup with the drawer toggle enabled.
     */
    public void setup(final Context context
            , Toolbar toolbar
            , PSMenuHelper menuHelper
            , LoadingCallback loadingCallback) {
        try {
            setup(context, toolbar, menuHelper, true, loadingCallback);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Setup the init method to handle the menu content
     * @param context
     * @param toolbar
     * @param menuHelper
     * @param useDrawerLogo
     * @param loadingCallback
     */
    public void setup(final Context context
            , Toolbar toolbar
            , PSMenuHelper menuHelper
            , boolean useDrawerLogo
            , LoadingCallback loadingCallback) {
        // A null context leaves every field unchanged and nothing is attached.
        if (context != null) {
            try {
                mMenuHelper = menuHelper;
                // menuHelper must be non-null; otherwise the exception is reported and the
                // remaining steps are skipped, leaving no listener and no menu view.
                mConfig = mMenuHelper.getConfig();
                mLoadingCallback = loadingCallback;

                //Setup toggle
                if(useDrawerLogo && toolbar != null) {
                    // The toggle is only created when asked for and a toolbar is given.
                    setupDrawerToggle(toolbar);
                }

                // Sets up a new listener for state drawer changes
                mMenuDrawerListener = new DrawerLayout.DrawerListener() {
                    public void onDrawerClosed(View view) {
                        try {
                            checkAwaitingActions(view);
                        } catch (Exception e) {
                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            ce.setInternalException(e);
                            ReaderManager.getInstance().reportError(ce);
                        }
                    }
                    public void onDrawerOpened(View drawerView) {}
                    public void onDrawerStateChanged(int newState) {}
                    public void onDrawerSlide(View drawerView, float slideOffset) {}
                };
                this.addDrawerListener(mMenuDrawerListener);

                // Setup the menu
                mMenuView = new PSMenuView(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mMenuView.setLayoutParams(params);
                mMenuView.setup(menuHelper, loadingCallback);
                mMenuView.setLoaded(false);

                // Setup views
                setupListViews();
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    /**
     * Handles setting up the adapters for the menu items.
     */
    public void setupListViews() {
        try {
            // Without a config and its settings nothing is attached.
            if (mConfig != null && mConfig.settings != null) {
                // Every item in the adapter shares this one listener, which routes clicks to
                // onMenuItemClicked.
                View.OnClickListener onClickListener = this::onMenuItemClicked;

                switch (getOpensFrom()) {
                    case Gravity.START:
                        // Attaches the menu view to this layout on the chosen side and binds the
                        // matching recycler.
                        mMenuHelper.addViewWithGravity(this, mMenuView, Gravity.START);
                        mMenuHelper.setupAdapter(mMenuHelper.leftRecycler
                                , onClickListener
                                , 0
                                , PSMenuHelper.TargetViewDirection.All
                                , mLoadingCallback);
                        break;
                    case Gravity.END:
                        mMenuHelper.addViewWithGravity(this, mMenuView, Gravity.END);
                        mMenuHelper.setupAdapter(mMenuHelper.rightRecycler
                                , onClickListener
                                , 0
                                , PSMenuHelper.TargetViewDirection.All
                                , mLoadingCallback);
                        break;
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void updateMenuContent(PSConfigMenu config, PSConfigNavigationBarItems configItems, boolean refresh) {
        try {
            // The config is replaced even when there is no helper, so the next getOpensFrom call
            // reads the new settings.
            mConfig = config;

            if(mMenuHelper != null) {
                mMenuHelper.updateConfig(config);
                mMenuHelper.updateNavBarExtras(configItems);
            }

            // With refresh false the new content is stored but not shown until a later
            // refreshMenu.
            if(refresh) {
                refreshMenu();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Class methods
     */

    /**
     * Check for stored menu item actions yet to be triggered
     * @param view the drawer that was closed
     */
    @SuppressWarnings("unused")
    protected void checkAwaitingActions(View view) {
        // Reads and clears the action stored by onMenuItemClicked; the closed view itself is not
        // used.
        try {
            //Check for menu actions
            Object tagObj = getTag(R.id.tag_itemAction);
            // Cleared before dispatch, so each stored action is handled at most once even if
            // dispatch throws or another drawer closes right after.
            setTag(R.id.tag_itemAction, null);
            if (tagObj instanceof Action) {
                Action action = (Action)tagObj;
                Action.ActionName actionName = action.getName();

                if(actionName != null) {
                    // A stored TOGGLE_MENU action is dropped because the drawer has just closed.
                    if(actionName.equals(Action.ActionName.TOGGLE_MENU)) {
                        Log.d(TAG, "Ignoring " + actionName + ", menu should already be closed");
                    } else {
                        // Any other named action goes to the action manager only now, after the
                        // close animation finished.
                        ReaderManager.getInstance().getActionManager().notify(action);
                    }
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Action events
     */

    /**
     * Handles menu item clicks
     * @param view the clicked menu item
     */
    @SuppressWarnings("unused")
    protected void onMenuItemClicked(View view) {
        // A click on a view without a PSConfigItemState tag, or whose state has no action or an
        // unnamed one, does nothing and leaves the drawer open.
        if (view != null) {
            try {
                Object tagObj = view.getTag(R.id.tag_itemConfig);

                if (tagObj instanceof PSConfigItemState) {
                    PSConfigItemState itemState = (PSConfigItemState) tagObj;

                    if (itemState.action != null) {
                        Action action = new Action(itemState.action);

                        if (action.getName() != null) {
                            // Stored on this layout, not run here; for example a tap on an item
                            // with action X sets the tag, closes the drawer, and the close
                            // listener then passes X to the action manager. A second tap before
                            // the close finishes overwrites the first action.
                            setTag(R.id.tag_itemAction, action);

                            closeDrawer();
                        }
                    }
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    /**
     * Helper methods
     */
    public int getOpensFrom() {
        // Maps settings.originates case-insensitively: "Right" gives END, "LEFT" gives START.
        try {
            if (mConfig != null && mConfig.settings != null) {
                String originTrigger = mConfig.settings.originates;

                if (originTrigger.equalsIgnoreCase("right")) {
                    return Gravity.END;
                } else if (originTrigger.equalsIgnoreCase("left")) {
                    return Gravity.START;
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }

        // Any other value, missing settings, or a failure while reading originates ends up here,
        // so the default side is END.
        return Gravity.END;
    }

    /**
     * Check for activity cast issue and warn if set in a non-activity view
     */
    private Activity getActivity() {
        // Returns null when the context is not an Activity; the cast failure is only reported in
        // debug builds.
        Activity activity = null;

        try {
            activity = (Activity) getContext();
        } catch (ClassCastException e) {
            if(PSUtils.isDebug()) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }

        return activity;
    }

    private void init(Context context) {
        try {
            isInEditMode();
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    private void setupDrawerToggle(Toolbar toolbar) {
        try {
            // The toggle is registered as a drawer listener so the toolbar indicator follows the
            // drawer, and syncState aligns it with the current state.
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), this, toolbar, R.string.open, R.string.tools_misc_close);
            addDrawerListener(mDrawerToggle);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public EditionState getEditionState() {
        return mEditionState;
    }

    @Override
    public void setEditionState(EditionState editionState) {
        mEditionState = editionState;
    }
}
