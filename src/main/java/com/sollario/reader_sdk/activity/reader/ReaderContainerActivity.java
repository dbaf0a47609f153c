/*
 * Hosts the reader for one edition and everything drawn around it. onCreate registers for kill
 * broadcasts and actions. When a layout is given, it then runs setupArguments, setupViews,
 * setupAdvert and loadReader in that order, since each later step reads what an earlier one set.
 * Actions arrive at handleAction, and views opened over the reader go on the fragment back stack
 * while the action that opened them is pushed on mActionStack. Every path that closes a view pops
 * both, so the two stay the same depth. Adverts are refreshed by an executor started in onResume
 * and stopped in onPause, and failures go to report instead of being thrown.
 */
package com.sollario.reader_sdk.activity.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity;
import com.sollario.psreadersdk.activity.search.PSSearchActivity;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.menu.PSMenuDrawer;
import com.sollario.reader_sdk.component.menu.PSMenuFAB;
import com.sollario.reader_sdk.component.menu.PSMenuHelper;
import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.component.tutorial.TutorialView;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.reader_sdk.fragment.automation.Fragment_Setting_ForceDeleteEditions;
import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The reader screen: hosts the reader fragment for the edition in the intent extras, with a
 * toolbar, the config's menu drawer and menu button, banner adverts and a first-use tutorial.
 * Subclasses with their own layout return 0 from getLayout() and run the setup steps themselves.
 */
public class ReaderContainerActivity extends BaseActivity implements IActionListener {

    /**
     * Used as the source of every ContentException built in report and as the sender of the Action
     * made for the initial popup.
     */
    private static final String TAG = "PS_" + ReaderContainerActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to pick up the page chosen in the page browser.
     */
    protected static final int REQUEST_PAGE_BROWSER = 1001;
    /**
     * Key of the internal preference that setupViews checks; once it is stored as true the
     * tutorial is skipped.
     */
    private static final String PREF_TUTORIAL_SHOWN = "reader_tutorial_shown";

    /**
     * Found by tag or created in loadReader; it stays null until an edition has been loaded, which
     * is why showOverlay and onActivityResult check it.
     */
    protected PSPopupsReader mReaderFragment;
    /**
     * Null when the intent carries no edition, in which case loadReader does nothing.
     */
    protected ReaderEdition mCurrentEdition;
    /**
     * Never null after setupArguments has run, and its layoutId is the container both the reader
     * and every overlay are placed in.
     */
    protected ContentOptions mInitialContentOptions;
    /**
     * Actions that opened the views now shown over the reader, newest on top.
     */
    protected Stack<Action> mActionStack = new Stack<>();
    /**
     * Read only when a TOGGLE_NAVBAR_VISIBILITY action carries no visibility, to decide which way
     * to toggle.
     */
    protected boolean mNavBarsAreVisible = true;

    protected Toolbar mReaderToolbar;
    protected PSMenuDrawer mMenuDrawer;
    protected PSMenuFAB mMenuFab;
    protected TutorialView mTutorialView;

    /**
     * The toolbar and footer containers are what showAdView and hideAdView show or hide, while the
     * AdViews inside them are what gets loaded.
     */
    protected ViewGroup mAdViewToolbar;
    protected ViewGroup mAdViewFooter;
    protected AdView mAdViewTop;
    protected AdView mAdViewBottom;
    /**
     * Incremented by fetchAdd for every request made, whether or not an advert loads.
     */
    protected int mAdCount;
    /**
     * Refreshes the adverts while they show; shut down on pause, made again by showAdView.
     */
    protected ScheduledExecutorService scheduleTaskExecutor;

    /**
     * Finishes this activity when the manager's kill action is broadcast locally; registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Registered before the layout check, so a subclass that returns 0 from getLayout
            // still receives kill broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver, new IntentFilter(mReaderManager.getBroadcastKillActivityAction()));
            // Makes this activity an observer so handleAction receives actions; onResume and
            // onPause enable and disable it, and onDestroy removes it.
            mReaderManager.getActionManager().addObserver(this);
            // setupArguments must come before loadReader, which needs the container id and edition
            // it reads. setupAdvert must also have run before onResume calls showAdView, or the
            // containers would still be null.
            if (getLayout() != 0) {
                setContentView(getLayout());
                setupArguments();
                setupViews();
                setupAdvert();
                loadReader();
            }
        } catch (Exception e) {
            // Any failure is reported and the activity stays open, possibly with only part of its
            // setup done.
            report(e);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.reader_container_activity;
    }

    /**
     * Reads the edition ("arg_edition") and options ("contentoptions") from the intent. The
     * reader goes into R.id.reader_container unless the options name another container.
     */
    @Override
    public void setupArguments() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mCurrentEdition = extras.getParcelable(PSPopupsReader.ARG_EDITION);
                mInitialContentOptions = extras.getParcelable(PSPopupsReader.ARG_CONTENT_OPTIONS);
            }
            // With no extras, or no options extra, a default ContentOptions is used, so later code
            // never needs to check for null options.
            if (mInitialContentOptions == null) {
                mInitialContentOptions = new ContentOptions();
            }
            if (mInitialContentOptions.layoutId == 0) {
                mInitialContentOptions.layoutId = R.id.reader_container;
            }
            // Defaulting to "normal" means showInitialPopup acts only when the caller explicitly
            // asked for "popup".
            if (TextUtils.isEmpty(mInitialContentOptions.pageType)) {
                mInitialContentOptions.pageType = "normal";
            }
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public void setupViews() {
        try {
            mReaderToolbar = findViewById(R.id.reader_toolbar);
            // Must run before loadReader, which sets the publication name as title through
            // getSupportActionBar.
            setSupportActionBar(mReaderToolbar);

            PSConfigMenu menu = mReaderManager.getConfigManager().getConfig().menu;
            mMenuDrawer = findViewById(R.id.reader_drawer);
            // The drawer marks itself loaded once its menu is ready. A load failure goes straight
            // to the manager with its own ContentException, not through report, so its reason is
            // kept.
            mMenuDrawer.setup(this, mReaderToolbar, new PSMenuHelper(this, menu), new LoadingCallback() {
                @Override
                public void loaded(boolean launched) {
                    mMenuDrawer.setLoaded(true);
                }

                @Override
                public void failed(ContentException exception) {
                    mReaderManager.reportError(exception);
                }
            });

            mMenuFab = findViewById(R.id.reader_fab);
            mTutorialView = findViewById(R.id.reader_tutorial);
            // The chain of null checks shows the button only when the config has a fab whose
            // current state holds an action; otherwise the button is hidden.
            if (menu.fab != null && menu.fab.getCurrentConfigItemState() != null && menu.fab.getCurrentConfigItemState().action != null) {
                mMenuFab.setup(menu.fab);
                mMenuFab.setOnClickListener(mReaderManager.getActionManager().getOnActionClickedListener(new Action(menu.fab.getCurrentConfigItemState().action)));
                // Whenever the button reports a move, the tutorial is repositioned to its new
                // coordinates.
                mMenuFab.mListener = () -> mTutorialView.updatePosition(mMenuFab.getX(), mMenuFab.getY());
                // Posted to the button's queue so setInitialPosition runs after this setup has
                // returned rather than during it.
                mMenuFab.post(mMenuFab::setInitialPosition);
            } else {
                mMenuFab.setVisibility(View.GONE);
            }

            // The flag is stored as soon as the tutorial is shown, so it appears once even if the
            // user leaves before finishing it.
            if (!ReaderPreferences.getInternalPrefs().getBoolean(PREF_TUTORIAL_SHOWN, false)) {
                mTutorialView.showTutorial();
                ReaderPreferences.addInternalPref(PREF_TUTORIAL_SHOWN, true);
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Puts the reader fragment for mCurrentEdition in place, or hands the edition to the one there.
     */
    public void loadReader() {
        try {
            if (mCurrentEdition != null) {
                // A reader fragment may already be held under the tag, for instance when
                // onNewIntent calls this again. In that case the new edition is handed to it
                // instead of adding a second reader.
                Fragment existing = getSupportFragmentManager().findFragmentByTag(PSReaderLoader.READER_FRAGMENT_TAG);
                if (existing instanceof PSPopupsReader) {
                    mReaderFragment = (PSPopupsReader) existing;
                    mReaderFragment.updateCollection(mCurrentEdition, mInitialContentOptions);
                } else {
                    mReaderFragment = ReaderManager.getReaderLoader().getReaderFragment(mCurrentEdition, mInitialContentOptions, null);
                    // Added with replace and without addToBackStack, so the reader is never popped
                    // by Back or by closing overlays. commitNow attaches it before
                    // showInitialPopup tries to hide it.
                    getSupportFragmentManager().beginTransaction()
                            .replace(mInitialContentOptions.layoutId, mReaderFragment, PSReaderLoader.READER_FRAGMENT_TAG)
                            .commitNow();
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(mCurrentEdition.getPublicationName());
                }
                // Runs only after an edition was loaded, so a popup never opens without a reader
                // under it.
                showInitialPopup();
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Shows the popup that the options name (page type "popup") over the reader placed for them.
     */
    protected void showInitialPopup() {
        // For example, options with pageType "popup" and pageId "p1" add the popup fragment for
        // "p1" over the reader and push an OPEN_POPUP action for it, so Back returns to the
        // reader. With an empty pageId nothing is shown.
        if ("popup".equals(mInitialContentOptions.pageType) && !TextUtils.isEmpty(mInitialContentOptions.pageId)) {
            // Flushes pending transactions so that the isAdded check in showOverlay sees the
            // reader's committed state.
            getSupportFragmentManager().executePendingTransactions();
            showOverlay(mReaderManager.getPopupManager().getPopupFragment(mInitialContentOptions.pageId),
                    new Action(Action.ActionName.OPEN_POPUP, TAG, Action.ActionParam.POPUP_ID, mInitialContentOptions.pageId));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Replaces the stored intent so setupArguments reads the new extras instead of those
            // from onCreate.
            setIntent(intent);
            // Pops every back stack entry, which removes all overlays but keeps the reader. The
            // action stack is then cleared to match, before the new edition is loaded.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mActionStack.clear();
            setupArguments();
            loadReader();
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Shows a view over the reader; Back or CLOSE_VIEW returns to the reader.
     */
    protected void showOverlay(Fragment fragment, Action action) {
        // The reader is hidden, not removed, so it keeps its state, and popping this back stack
        // entry both removes the overlay and shows the reader again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mReaderFragment != null && mReaderFragment.isAdded()) {
            transaction.hide(mReaderFragment);
        }
        // The commit runs later, but the action is pushed now, so mActionStack may briefly be one
        // ahead of the fragments.
        transaction.add(mInitialContentOptions.layoutId, fragment).addToBackStack(null).commit();
        mActionStack.push(action);
    }

    /**
     * Returns true when the action was handled here. It returns false for unknown custom views,
     * for action names not listed, and when a step throws, after reporting it.
     */
    @Override
    public boolean handleAction(Action action) {
        try {
            Object param;
            switch (action.getName()) {
                case TOGGLE_PAGEBROWSER:
                    openPageBrowser();
                    return true;
                case TOGGLE_MENU:
                    if (mMenuDrawer != null) {
                        if (mMenuDrawer.isDrawerOpen()) {
                            mMenuDrawer.closeDrawer();
                        } else {
                            mMenuDrawer.openDrawer();
                        }
                    }
                    return true;
                case TOGGLE_NAVBAR_VISIBILITY:
                    param = action.getParams().get(Action.ActionParam.VISIBILITY);
                    // A null visibility toggles on mNavBarsAreVisible. VISIBLE shows the bar. Any
                    // other value hides it, with GONE or a null visibility using overlay mode; for
                    // example INVISIBLE hides the toolbar as INVISIBLE. Hiding here is always
                    // animated.
                    if (param == null ? !mNavBarsAreVisible : (Integer) param == View.VISIBLE) {
                        showNavBar();
                    } else {
                        hideNavBar(true, param == null || (Integer) param == View.GONE);
                    }
                    return true;
                case OPEN_CUSTOM_VIEW:
                    param = action.getParams().get(Action.ActionParam.CUSTOM_VIEW);
                    // "search" starts a separate activity and pushes nothing on the action stack,
                    // while the other named views are shown as overlays over the reader.
                    if ("search".equals(param)) {
                        startActivity(new Intent(this, PSSearchActivity.class)
                                .putExtra("arg_edition_id", mCurrentEdition.getEditionGuid())
                                .putExtra(CustomToolbarActivity.ARG_LOADED_FROM_READER, true));
                        return true;
                    } else if ("bookmarks".equals(param)) {
                        showOverlay(PSBookmarksFragment.newInstance(mCurrentEdition), action);
                        return true;
                    } else if ("settings".equals(param)) {
                        showOverlay(new Fragment_Setting_ForceDeleteEditions(), action);
                        return true;
                    } else if ("puzzleWebBrowser".equals(param)) {
                        Bundle args = new Bundle();
                        // The URI parameter is cast to String and passed as the web view's URL.
                        args.putString(WebViewFragment.ARGS_URL, (String) action.getParams().get(Action.ActionParam.URI));
                        Fragment webView = new WebViewFragment();
                        webView.setArguments(args);
                        showOverlay(webView, action);
                        return true;
                    }
                    return false;
                case OPEN_POPUP:
                    showOverlay(mReaderManager.getPopupManager().getPopupFragment((String) action.getParams().get(Action.ActionParam.POPUP_ID)), action);
                    return true;
                case OPEN_BOOKMARK:
                    // The page number is unboxed from an Integer, so a missing PAGE_NUM throws
                    // here and is reported by the catch below.
                    openBookmark((String) action.getParams().get(Action.ActionParam.EDITION_GUID), (Integer) action.getParams().get(Action.ActionParam.PAGE_NUM));
                    return true;
                case CLOSE_VIEW:
                    // With overlays open only the newest one closes; with none it behaves like
                    // Back, which may close the drawer or leave the reader.
                    if (!mActionStack.isEmpty()) {
                        closeTopView();
                    } else {
                        onBackPressed();
                    }
                    return true;
            }
        } catch (Exception e) {
            report(e);
        }
        return false;
    }

    protected void openPageBrowser() {
        // Page ids are collected in the edition's page order, and the browser opens on the number
        // of the page currently shown.
        ArrayList<String> pageIds = new ArrayList<>();
        for (BaseReaderPage page : mCurrentEdition.getPages()) {
            pageIds.add(page.getId());
        }
        Intent intent = new Intent(this, PSPageBrowserActivity.class)
                .putExtra("pageBrowserStartPage", mReaderFragment.getCurrentPage().getPage().getPageNum())
                .putStringArrayListExtra("pageBrowserPages", pageIds)
                .putParcelableArrayListExtra("pageBrowserSections", mCurrentEdition.getSections())
                .putExtra(CustomToolbarActivity.ARG_LOADED_FROM_READER, true);
        // The page picked in the browser comes back through onActivityResult with
        // REQUEST_PAGE_BROWSER.
        startActivityForResult(intent, REQUEST_PAGE_BROWSER);
    }

    /**
     * A page of this edition is turned to; another edition is opened at the page.
     */
    protected void openBookmark(String editionGuid, int pageNum) {
        // In the same edition, every overlay is closed so the reader is visible, then it turns to
        // the page. Any other edition is loaded through the manager with the page number in fresh
        // options.
        if (mCurrentEdition != null && mCurrentEdition.getEditionGuid().equals(editionGuid)) {
            while (!mActionStack.isEmpty()) {
                closeTopView();
            }
            mReaderFragment.goToPage(pageNum);
        } else {
            ContentOptions options = new ContentOptions();
            options.pageNum = pageNum;
            mReaderManager.loadReader(this, editionGuid, options, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_PAGE_BROWSER && resultCode == RESULT_OK && data != null && mReaderFragment != null) {
                // A missing selected page extra turns to page 0.
                mReaderFragment.goToPage(data.getIntExtra("pageBrowserSelectedPage", 0));
            }
        } catch (Exception e) {
            report(e);
        }
    }

    protected void closeTopView() {
        // Pops the action and the matching back stack entry together; the stack must not be empty,
        // as Stack.pop throws on an empty stack.
        mActionStack.pop();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back first, and nothing else happens.
        if (mMenuDrawer != null && mMenuDrawer.isDrawerOpen()) {
            mMenuDrawer.closeDrawer();
            return;
        }
        if (!mActionStack.isEmpty()) {
            // Popped in step with the back stack entry that super removes; with no overlays super
            // leaves the activity.
            mActionStack.pop();
        }
        super.onBackPressed();
    }

    protected void showNavBar() {
        try {
            if (mReaderToolbar != null) {
                // Cancelling drops a running hide animation, whose end action only runs when the
                // animation ends normally. Without the cancel it could still hide the bar just
                // shown, and alpha is reset because hiding animates it to 0.
                mReaderToolbar.animate().cancel();
                mReaderToolbar.setAlpha(1f);
                mReaderToolbar.setVisibility(View.VISIBLE);
            }
            mNavBarsAreVisible = true;
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * @param isOverlayMode GONE (the reader takes the space) rather than INVISIBLE
     */
    protected void hideNavBar(boolean animate, boolean isOverlayMode) {
        try {
            // Set before the animation starts, so a toggle during the fade already sees the bar as
            // hidden.
            mNavBarsAreVisible = false;
            if (mReaderToolbar != null) {
                final int visibility = isOverlayMode ? View.GONE : View.INVISIBLE;
                if (animate) {
                    mReaderToolbar.animate().alpha(0f).withEndAction(() -> mReaderToolbar.setVisibility(visibility)).start();
                } else {
                    mReaderToolbar.setVisibility(visibility);
                }
            }
        } catch (Exception e) {
            report(e);
        }
    }

    //region Adverts
    protected PSAdvert getReaderAdvert() {
        // May be null; every caller except fetchAdverts checks for that.
        return mReaderManager.getConfigManager().getConfig().advert;
    }

    /**
     * Finds the banner containers and views. The bottom banner is requested after the top one
     * has loaded or failed, so the two requests run one after the other.
     */
    protected void setupAdvert() {
        try {
            mAdViewToolbar = findViewById(R.id.ad_view_toolbar);
            mAdViewFooter = findViewById(R.id.ad_view_footer);
            mAdViewTop = findViewById(R.id.ad_view_top);
            mAdViewBottom = findViewById(R.id.ad_view_bottom);
            // Each layout may lack any of the advert views, so every use checks for null. Chaining
            // the bottom request off both outcomes of the top one means a failed top advert does
            // not stop the bottom one.
            if (mAdViewTop != null) {
                mAdViewTop.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        fetchBottomAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        fetchBottomAd();
                    }
                });
            }
        } catch (Exception e) {
            report(e);
        }
    }

    private void fetchBottomAd() {
        PSAdvert advert = getReaderAdvert();
        // The bottom banner is requested only when the config asks for it.
        if (advert != null && advert.showBottomBarAd) {
            fetchAdd(mAdViewBottom);
        }
    }

    protected void fetchAdd(AdView adView) {
        try {
            if (adView != null) {
                mAdCount++;
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Shows the banners the advert config asks for and refreshes them at once and then
     * periodically.
     */
    protected void showAdView() {
        try {
            PSAdvert advert = getReaderAdvert();
            boolean top = advert != null && advert.showTopBarAd;
            boolean bottom = advert != null && advert.showBottomBarAd;
            setVisible(mAdViewToolbar, top);
            setVisible(mAdViewFooter, bottom);
            if (top || bottom) {
                // An executor that is still running is reused. After onPause has shut one down,
                // isShutdown is true and a new one is made, so the refresh restarts on every
                // resume.
                if (scheduleTaskExecutor == null || scheduleTaskExecutor.isShutdown()) {
                    scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
                    // With an initial delay of 0 the first fetch happens at once. The task runs on
                    // the executor's thread, so it posts fetchAdverts to the UI thread where the
                    // AdViews are used.
                    scheduleTaskExecutor.scheduleAtFixedRate(() -> runOnUiThread(this::fetchAdverts), 0,
                            getResources().getInteger(R.integer.reader_ad_refresh_seconds), TimeUnit.SECONDS);
                }
            }
        } catch (Exception e) {
            report(e);
        }
    }

    private void fetchAdverts() {
        PSAdvert advert = getReaderAdvert();
        // When the top banner is enabled only it is requested here, and the bottom one follows
        // from its listener. Otherwise the bottom one is requested directly, giving at most one
        // request per banner on each tick.
        if (advert.showTopBarAd) {
            fetchAdd(mAdViewTop);
        } else {
            fetchBottomAd();
        }
    }

    protected void hideAdView() {
        // Only hides the containers; the refresh executor keeps running until onPause.
        setVisible(mAdViewToolbar, false);
        setVisible(mAdViewFooter, false);
    }

    private void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Paired with disableObserver in onPause.
            mReaderManager.getActionManager().enableObserver(this);
            showAdView();
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    protected void onPause() {
        try {
            mReaderManager.getActionManager().disableObserver(this);
            if (scheduleTaskExecutor != null) {
                // shutdownNow stops the periodic refresh while the activity is paused, and
                // showAdView starts a new executor on resume.
                scheduleTaskExecutor.shutdownNow();
            }
        } catch (Exception e) {
            report(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Undoes the two registrations made in onCreate.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);
            mReaderManager.getActionManager().removeObserver(this);
            if (mMenuDrawer != null) {
                mMenuDrawer.onDestroy();
            }
        } catch (Exception e) {
            report(e);
        }
        super.onDestroy();
    }

    private void report(Exception e) {
        // Wraps the exception with reason EXCEPTION and this activity's TAG so that every caught
        // failure reaches the manager's error reporting.
        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
        ex.setInternalException(e);
        ReaderManager.getInstance().reportError(ex);
    }
}
