/*
 * Hosts the reader SDK's reader fragment in an activity that adds a configurable toolbar, a
 * navigation footer, font, text-to-speech and download views, and top and bottom banner ads.
 * onCreate inflates the layout, reads theme, header and advert settings held statically by
 * ReaderPluginLauncher, binds the views, builds an EditionPageActionHelper over them, then calls
 * loadReader and registers the helper with the reader manager's action manager. loadReader
 * resolves an edition, by using the current one, fetching it by guid, or fetching the publication
 * and taking its first edition, and then hands it to setupReaderFragment, which creates or updates
 * the fragment and swaps it into the content layout. Toolbar and footer clicks become Action
 * objects sent through that same action manager. The helper observer is enabled in onResume,
 * disabled in onPause and removed in onDestroy, which also reports the closed edition through the
 * launcher's channel.
 */
package com.sollario.feedapp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.sollario.feedapp.R;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.custom_views.DownloadEditionDialog;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.model.toolbar.TabAction;
import com.sollario.feedapp.model.toolbar.ToolbarHeader;
import com.sollario.feedapp.model.toolbar.ToolbarTheme;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.feedapp.models.toolbar.ToolbarModel;
import com.sollario.feedapp.utilities.ToolbarActionHelper;
import com.sollario.feedapp.views.CustomToolbar;
import com.sollario.feedapp.views.NavigationFooterView;
import com.sollario.feedapp.views.actions.EditionPageActionHelper;
import com.sollario.feedapp.views.actions.ReaderActions;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the footer's data and click source (page labels, page count, previous and next) and as
 * the advert handler that the action helper calls to show, hide or fetch ads and to reset the ad
 * count.
 */
public class FlutterReaderContainerActivity extends ReaderContainerActivity implements NavigationFooterView.INavigationFooterView, EditionPageActionHelper.IAdvertHandler {
    /**
     * Used as the log tag and also as the source string of every Action this class builds.
     */
    private static final String TAG = "FlutterReaderActivity";
    protected CustomToolbar mToolbar;
    protected ProgressBar mProgressBar;
    private NavigationFooterView navigationFooterView;
    private FontAdjusterView mFontAdjuster;
    private PSTextToSpeechView mTextToSpeechView;
    private EditionPageActionHelper actionHelper;
    private DownloadEditionDialog mDownloadEditionDialog;
    /**
     * Keyed by toolbar value strings such as "BackButton"; setupToolbarHeader reads icons and
     * labels from it, and the same map is handed to the action helper.
     */
    private Map<String, ReaderActions> toolbarActions;
    /**
     * System long animation time in milliseconds, shared by the show and hide fades of the
     * toolbar.
     */
    private int mDuration;
    private ToolbarTheme toolbarTheme;
    /**
     * Chosen in setupArguments; its actions become the right-hand toolbar items, and its first
     * action also supplies the back button's icon color.
     */
    private ToolbarHeader toolbarHeader;
    /**
     * Becomes true once setupReaderFragment has built or updated the fragment for an edition, and
     * is saved and restored with the instance state; loadFragment only places a PSPopupsReader
     * while it is true, and setupReaderFragment rebuilds whenever it is false.
     */
    protected boolean mContentReady = false;

    //region IAdvertHandler
    protected View mAdViewTopCloseButton;
    protected View mAdViewBottomCloseButton;
    /**
     * Copied from the launcher's static setting when the activity is created; decides whether a
     * close button is revealed after its ad loads.
     */
    protected boolean mShowAdvertCloseButton = ReaderPluginLauncher.showCloseAdButtonInReader;


    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The layout must be set first because setupViews looks up every view by id inside it.
            setContentView(R.layout.activity_flutter_reader);

            mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
            toolbarTheme = ReaderPluginLauncher.toolbarTheme;
            toolbarActions = new ToolbarActionHelper().getToolbarAction();
            // Runs before the action helper is built, which also needs the toolbar, footer, font
            // and text-to-speech views that setupViews finds.
            setupArguments();
            setupViews();

            // mReaderFragment may still be null at this point; setupReaderFragment later passes
            // the real fragment with setReaderFragment. mNavBarsAreVisible is a boolean, so the
            // helper receives its value as of this moment.
            actionHelper = new EditionPageActionHelper(this, toolbarActions, mFontAdjuster, navigationFooterView, mToolbar, mReaderFragment, mReaderManager, mCurrentEdition, mActionStack, mNavBarsAreVisible, false, mTextToSpeechView, this);
            // Attaches ad listeners and close buttons, so it needs the views bound above.
            setupAdvert();
            loadReader();

            // Only after this registration does the helper receive reader actions; onResume and
            // onPause then toggle it with enableObserver and disableObserver.
            if (mReaderManager != null) {
                mReaderManager.getActionManager().addObserver(actionHelper);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Edition, content options and the ready flag are stored under fixed keys that
        // onRestoreInstanceState reads back.
        outState.putParcelable("arg_edition", mCurrentEdition);
        outState.putParcelable("contentoptions", mInitialContentOptions);
        outState.putBoolean("arg_content_ready", mContentReady);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The platform calls this after onStart, so these values replace the fields only after
        // onCreate has already started loadReader with the earlier state.
        mCurrentEdition = savedInstanceState.getParcelable("arg_edition");
        mInitialContentOptions = savedInstanceState.getParcelable("contentoptions");
        mContentReady = savedInstanceState.getBoolean("arg_content_ready");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the custom toolbar is configured instead, and returning true keeps
        // the options menu active.
        setupToolbarHeader();
        return true;
    }

    /**
     * Builds a ToolbarModel with a fixed logo and heights, the theme's colors, one back item on
     * the left and one right item for each header action that has an entry in toolbarActions, then
     * applies it to the toolbar. Any exception is only printed, and the toolbar keeps its previous
     * setup.
     */
    private void setupToolbarHeader() {
        try {
            if (mToolbar != null) {
                ToolbarModel toolbarModel = new ToolbarModel();
                // The logo address and both heights are constants here, not taken from the theme.
                toolbarModel.logo = "https://cdn.example/images/toolbar-logo.png";
                toolbarModel.homeHeight = 120;
                toolbarModel.naturalHeight = 60;
                if (toolbarTheme != null) {
                    toolbarModel.buttonColor = toolbarTheme.getToolbarIconColor();
                    toolbarModel.backgroundColor = toolbarTheme.getToolbarColor();
                }

                List<ToolbarItemModel> leftItems = new ArrayList<>();
                ToolbarItemModel back = new ToolbarItemModel();
                back.type = "BackButton";
                back.name = "BackButton";
                back.value = "BackButton";
                back.toolbarText = back.name;

                // The back item takes its icon and label from the "BackButton" entry when there is
                // one; otherwise both stay unset.
                if (toolbarActions != null && toolbarActions.size() > 0 && toolbarActions.containsKey("BackButton")) {
                    ReaderActions backReaderAction = toolbarActions.get("BackButton");
                    if (backReaderAction != null) {
                        back.icon = backReaderAction.defaultState.icon;
                        back.label = backReaderAction.defaultState.label;
                    }
                }
                // The back icon color comes from the first header action, so a header with no
                // actions leaves it unset.
                if (toolbarHeader != null && toolbarHeader.getActions() != null && toolbarHeader.getActions().size() > 0) {
                    back.iconColor = toolbarHeader.getActions().get(0).getIconColor();
                }
                leftItems.add(back);
                toolbarModel.leftItems = leftItems;

                List<ToolbarItemModel> rightItems = new ArrayList<>();
                if (toolbarHeader != null && toolbarHeader.getActions() != null) {
                    int count = toolbarHeader.getActions().size();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            ToolbarItemModel toolbarItem = new ToolbarItemModel();
                            TabAction action = toolbarHeader.getActions().get(i);
                            // Actions are matched to toolbarActions by value; for example, a
                            // header of Share and an unlisted value yields a single right item,
                            // Share, and the unlisted action is skipped.
                            ReaderActions itemReaderAction = toolbarActions.get(action.getValue());
                            if (itemReaderAction != null) {
                                toolbarItem.name = action.getTabname();
                                toolbarItem.type = action.getType();
                                toolbarItem.value = action.getValue();
                                // Right items carry the action value as their text, while the back
                                // item uses its name.
                                toolbarItem.toolbarText = action.getValue();
                                toolbarItem.icon = itemReaderAction.defaultState.icon;
                                toolbarItem.label = itemReaderAction.defaultState.label;
                                toolbarItem.iconColor = action.getIconColor();

                                rightItems.add(toolbarItem);
                            }

                        }
                    }
                }


                toolbarModel.rightItems = rightItems;
                // The second argument is passed as true on every call made from this method.
                mToolbar.applyConfig(toolbarModel, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setupArguments() {
        // The header choice depends on mInitialContentOptions.pageType, so it is read after the
        // superclass has handled the arguments.
        super.setupArguments();
        try {
            Bundle bundle = getIntent().getExtras();
            // Without intent extras, toolbarHeader stays null and the toolbar shows only the back
            // item.
            if (bundle != null) {
                toolbarTheme = ReaderPluginLauncher.toolbarTheme;
                // A "popup" page type selects the article popover header, and every other page
                // type selects the reader header.
                if (mInitialContentOptions.pageType.equals("popup")) {
                    toolbarHeader = ReaderPluginLauncher.articlePopOverHeader;
                } else {
                    toolbarHeader = ReaderPluginLauncher.readerHeader;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupViews() {
        try {
            mToolbar = findViewById(R.id.navigation_bar);
            mFontAdjuster = findViewById(R.id.fontadjusterView);
            mTextToSpeechView = findViewById(R.id.psTextToSpeechView);
            mDownloadEditionDialog = findViewById(R.id.downloadEditionDialog);

            // Failures inside applyFlatDesign are caught there, so the footer and toolbar wiring
            // below still runs.
            applyFlatDesign();

            navigationFooterView = findViewById(R.id.navigation_footer_view);
            // The footer calls back into this activity for its page count, page labels, label text
            // and button clicks.
            navigationFooterView.setNavigationFooterViewCallback(this);

            if (toolbarTheme != null) {
                String barIconColor = toolbarTheme.getBottombarIconColor();
                // The footer icons use the bottom-bar icon color, while its background uses the
                // toolbar color.
                String barBackgroundColor = toolbarTheme.getToolbarColor();
                navigationFooterView.setTheme(barIconColor, barBackgroundColor);
            }

            if (mToolbar != null) {
                // Making the custom toolbar the support action bar is what routes
                // onCreateOptionsMenu and onSupportNavigateUp through it; item taps go to
                // onToolbarItemClicked.
                setSupportActionBar(mToolbar);
                mToolbar.setItemClickListener((item, toolbarItemModel) -> onToolbarItemClicked(item, toolbarItemModel));
            }

            // Assigns and checks the progress bar in one step; the spinner is shown from the start
            // and hidden once a fragment is placed or a load fails.
            if ((mProgressBar = findViewById(R.id.progressBar)) != null) {
                showSpinner(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reshapes the curve layer of the toolbar background drawable with the launcher's header
     * radius style; nothing changes when the drawable, the layer or the style is missing.
     */
    private void applyFlatDesign() {
        try {
            LayerDrawable toolbarLayerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.toolbar_curve_background);
            if (toolbarLayerDrawable != null) {
                GradientDrawable toolbarDrawable = (GradientDrawable) toolbarLayerDrawable.findDrawableByLayerId(R.id.toolbarCurveDrawable);
                //Apply the header radius style to the toolbar background
                if (toolbarDrawable != null && ReaderPluginLauncher.headerRadius != null) {
                    PSRadiusStyle radius = ReaderPluginLauncher.headerRadius;

                    int topLeft = radius.topLeft;
                    int topRight = radius.topRight;
                    int bottomLeft = radius.bottomLeft;
                    int bottomRight = radius.bottomRight;

                    // GradientDrawable expects eight values, x and y radius pairs in the order
                    // top-left, top-right, bottom-right, bottom-left. For example, topLeft 16,
                    // topRight 16, bottomRight 0 and bottomLeft 0 give {16,16,16,16,0,0,0,0}.
                    toolbarDrawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the tapped item's value string into a reader action; a null model is ignored and
     * unknown values are only logged.
     */
    private void onToolbarItemClicked(View view, ToolbarItemModel toolbarItemModel) {
        if (toolbarItemModel != null) {
            try {
                switch (toolbarItemModel.value) {

                    case "Next":
                        this.notifyReaderAction(Action.ActionName.OPEN_NEXT_PAGE);
                        break;

                    case "Prev":
                    // Both spellings open the previous page.
                    case "Previous":
                        this.notifyReaderAction(Action.ActionName.OPEN_PREVIOUS_PAGE);
                        break;

                    case "DoublePage":
                        notifyReaderAction(Action.ActionName.TOGGLE_FIT_TO_WIDTH);
                        break;

                    case "TextSize":
                        this.notifyReaderAction(Action.ActionName.FONT_ADJUSTER);
                        break;

                    case "Share":
                        this.notifyReaderAction(Action.ActionName.SHARE_PAGE);
                        break;

                    case "Print":
                        this.notifyReaderAction(Action.ActionName.PRINT_PAGE);
                        break;

                    case "Bookmark":
                        // The current page's bookmark state decides whether this tap removes the
                        // bookmark or adds it.
                        if (mReaderFragment.getCurrentPage().isBookmarked()) {
                            this.notifyReaderAction(Action.ActionName.REMOVE_BOOKMARK);
                        } else {
                            this.notifyReaderAction(Action.ActionName.ADD_BOOKMARK);
                        }
                        break;

                    case "Puzzle":
                        // Opens a custom view named "puzzleWebBrowser" at a fixed address, sent
                        // through the same action manager as every other item.
                        Action puzzleaction = new Action(Action.ActionName.OPEN_CUSTOM_VIEW, TAG);
                        puzzleaction.addParam(Action.ActionParam.URI, "https://feeds.example/puzzles/crossword/crossword-mini.html");
                        puzzleaction.addParam(Action.ActionParam.CUSTOM_VIEW, "puzzleWebBrowser");
                        this.notifyReaderAction(puzzleaction);
                        break;

                    case "BackButton":
                        // Behaves the same as up navigation in onSupportNavigateUp.
                        onBackPressed();
                        break;

                    case "PageBrowser":
                    // Both values show the page browser by passing VISIBLE, whereas the footer
                    // label only toggles it.
                    case "PageLabel":
                        Action pagebrowser = new Action(Action.ActionName.TOGGLE_PAGEBROWSER, TAG);
                        pagebrowser.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        this.notifyReaderAction(pagebrowser);
                        break;

                    case "TextToSpeech":
                        this.notifyReaderAction(Action.ActionName.TOGGLE_TTS_DIALOG);
                        break;

                    default:
                        Log.d(TAG, "onToolbarItemClicked: " + toolbarItemModel.value);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        try {
            if (mReaderManager != null) {
                // The helper starts receiving actions again before the superclass resumes and
                // before the ad view is shown.
                mReaderManager.getActionManager().enableObserver(actionHelper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showAdView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            if (mReaderManager != null) {
                mReaderManager.getActionManager().disableObserver(actionHelper);
            }

            // shutdownNow interrupts running tasks and drops queued ones, and an executor that has
            // been shut down accepts no new tasks.
            if (scheduleTaskExecutor != null && !scheduleTaskExecutor.isTerminated()) {
                scheduleTaskExecutor.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }


    /**
     * Resolves which edition to show and ends in setupReaderFragment, either at once or from an
     * asynchronous callback. The spinner is shown first and hidden when a fragment is placed or a
     * fetch fails.
     */
    public void loadReader() {
        try {
            showSpinner(true);
            if (mCurrentEdition != null) {
                // An edition without pages is fetched again by guid, while one with pages is used
                // as it is.
                if ((mCurrentEdition.getPages() == null || mCurrentEdition.getPages().size() == 0)) {
                    setupReaderFragment(mCurrentEdition.getEditionGuid());
                } else {
                    setupReaderFragment(mCurrentEdition);
                }
            } else {
                // With no edition yet, the publication id comes from the reader's config manager.
                String pubguid = mReaderManager.getConfigManager().getUniqueId();

                //If no content options have yet been defined then define them here
                if (mInitialContentOptions == null) {
                    // Fresh default options have their date cleared, while existing options keep
                    // everything except the unique id.
                    mInitialContentOptions =  PSUtils.createDefaultPublicationContentOptions(pubguid);
                    mInitialContentOptions.date = null;
                } else {
                    mInitialContentOptions.uniqueId = pubguid;
                }

                mReaderManager.getContentManager().getPublication(mInitialContentOptions, new IContentManager.IContentListener<ReaderPublication>() {
                    @Override
                    public void deliverContent(ReaderPublication content) {
                        try {
                            if (content != null && content.getEditions().size() > 0) {
                                // Takes the first edition and re-enters loadReader, which now
                                // follows the edition branch above.
                                mCurrentEdition = content.getEditions().get(0);
                                loadReader();
                            } else {
                                Log.e(TAG, "Publication: " + pubguid + "was invalid or empty");
                                showSpinner(false);
                                // An empty or null publication hides the spinner and may show the
                                // download dialog.
                                showAutoDownloadDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            // A failed fetch only hides the spinner and shows nothing else.
                            showSpinner(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only when the launcher enables it; the dialog is given the current edition's guid.
     */
    private void showAutoDownloadDialog() {
        try {
            if (ReaderPluginLauncher.shouldShowDownloadOnReadDialogue) {
                mDownloadEditionDialog.setVisibility(View.VISIBLE);
                mDownloadEditionDialog.setEditionGuid(mCurrentEdition.getEditionGuid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiate the reader fragment to navigate the required page
     *
     * @param edition - Edition to display
     */
    private void setupReaderFragment(ReaderEdition edition) {
        try {
            // The fragment is rebuilt or updated only for a different edition or before content is
            // ready. When loadReader passes mCurrentEdition itself, the two are equal, so only a
            // false mContentReady triggers the rebuild.
            if (mCurrentEdition == null || !mCurrentEdition.equals(edition) || !mContentReady) {
                mCurrentEdition = edition;

                if (mReaderFragment == null) {
                    // The first call creates the fragment through the reader loader, and later
                    // calls reuse it by swapping in the new collection.
                    mReaderFragment = ReaderManager.getReaderLoader().getReaderFragment(edition, mInitialContentOptions, null);
                } else {
                    mReaderFragment.updateCollection(edition, mInitialContentOptions);
                }

                mContentReady = true;
            }

            // The helper was built in onCreate, possibly without a fragment, so it is given the
            // current one here on every call.
            actionHelper.setReaderFragment(mReaderFragment);
            // The fragment is placed even when no rebuild happened, which also hides the spinner.
            loadFragment(mReaderFragment);
            runOnUiThread(this::showInitialPopup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiate the reader fragment to navigate the required page
     *
     * @param editionGuid - guid of the edition in question
     */
    private void setupReaderFragment(String editionGuid) {
        try {
            // Fetches when the current edition has a different id or no pages yet. Otherwise it
            // goes straight to the edition overload.
            if (mCurrentEdition == null || !mCurrentEdition.getId().equals(editionGuid) || mCurrentEdition.getPages() == null || mCurrentEdition.getPages().isEmpty()) {
                mReaderManager.getContentManager().getEdition(editionGuid, new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(PageCollection content) {
                        try {
                            // Only ReaderEdition results are used; any other PageCollection leaves
                            // the spinner showing and nothing is loaded.
                            if (content instanceof ReaderEdition) {
                                setupReaderFragment((ReaderEdition) content);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            showSpinner(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // The current edition already has this id and has pages, so it is used without a
                // fetch.
                setupReaderFragment(mCurrentEdition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFragment(final Fragment fragment) {
        // Kept off the back stack, so Back closes the reader instead of emptying it; no title.
        loadFragment(fragment, false, false, null);
    }

    /**
     * Runs the transaction on the UI thread. landingPage becomes the action bar title for ordinary
     * fragments, and popup reader fragments get no title.
     */
    public void loadFragment(final Fragment fragment, final boolean addToBackStack, final boolean popup, final String landingPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // A PSPopupsReader is placed, tagged "arg_reader_fragment", only once content
                    // is ready; otherwise the spinner stays and an empty transaction is committed.
                    if (fragment instanceof PSPopupsReader) {
                        if (mContentReady) {
                            showSpinner(false);
                            showAutoDownloadDialog();
                            transaction.replace(mInitialContentOptions.layoutId, fragment, "arg_reader_fragment");
                        }
                    } else if (fragment != null) {
                        getSupportActionBar().setTitle(landingPage);
                        // Any other fragment replaces the content container without a tag.
                        transaction.replace(mInitialContentOptions.layoutId, fragment);
                        showSpinner(false);
                        showAutoDownloadDialog();
                    }

                    if (addToBackStack) {
                        transaction.addToBackStack(null);
                    }

                    // Commit is reached in every branch, including one where nothing was replaced.
                    transaction.commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows or hides the progress bar through showView, so it is safe to call from content
     * callbacks that may run off the UI thread.
     */
    public void showSpinner(boolean show) {
        try {
            showView(mProgressBar, show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread and changes visibility only when it differs. Hiding uses GONE, so the
     * view gives up its layout space.
     */
    private void showView(final View view, final boolean show) {
        try {
            runOnUiThread(() -> {
                if (view != null) {
                    if (show && view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    } else if (!show && view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops the helper from receiving further reader actions.
            mReaderManager.getActionManager().removeObserver(actionHelper);
            HashMap<String, Object> args = new HashMap<>();
            // The metering flag is reported and then cleared, so the next reader starts from
            // false.
            if (UserMetering.hasExceded) {
                args.put("isMetering", true);
                UserMetering.hasExceded = false;
            } else {
                args.put("isMetering", false);
            }
            args.put("editionguid", mCurrentEdition.getEditionGuid());
            // Sends "closeReader" with isMetering and editionguid. Any failure above skips the
            // rest of this block, but super.onDestroy still runs.
            ReaderPluginLauncher.channel.invokeMethod("closeReader", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Display the Navigation bar with animation
     */
    @Override
    protected void showNavBar() {
        try {
            // Acts only on a toolbar that is not visible. It is made visible when the fade starts,
            // so the alpha rise from an animated hide, 0 to 1, is seen.
            if (mToolbar != null && mToolbar.getVisibility() != View.VISIBLE) {
                mToolbar.animate()
                        .alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                try {
                                    if (mToolbar != null) {
                                        mToolbar.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        })
                        .setDuration(mDuration)
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide the Navigation bar, optionally with animation
     */
    protected void hideNavBar(boolean animate, final boolean isOverlayMode) {
        try {
            if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
                if (animate) {
                    mToolbar.animate()
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    try {
                                        // Visibility changes only after the fade to alpha 0 ends,
                                        // so the fade itself stays visible.
                                        int visibility = isOverlayMode ? View.GONE : View.INVISIBLE;
                                        mToolbar.setVisibility(visibility);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setDuration(mDuration)
                            .start();
                } else {
                    int visibility = isOverlayMode ? View.GONE : View.INVISIBLE;
                    mToolbar.setVisibility(visibility);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayout() {
        // The layout is set directly with setContentView in onCreate, so no layout id is reported
        // here.
        return 0;
    }

    @Override
    public String getPageNumberString(int page) {
        // Page labels come from the reader fragment, so this must not be called before
        // setupReaderFragment has set one.
        return mReaderFragment.getPageNumberString(page);
    }

    @Override
    public int getTotalPageCount() {
        // The footer's total is the current edition's page count.
        return mCurrentEdition.getPageCount();
    }


    @Override
    public String getFooterLabel() {
        return getResources().getString(R.string.view_all_pages);
    }

    @Override
    public void onPreviousButtonClick() {
        // The footer's buttons send the same actions as the toolbar's Prev and Next items.
        this.notifyReaderAction(Action.ActionName.OPEN_PREVIOUS_PAGE);
    }

    @Override
    public void onNextButtonClick() {
        this.notifyReaderAction(Action.ActionName.OPEN_NEXT_PAGE);
    }

    @Override
    public void onFooterLabelClick() {
        // Sent without a visibility parameter, unlike the toolbar's PageBrowser item.
        this.notifyReaderAction(Action.ActionName.TOGGLE_PAGEBROWSER);
    }

    private void notifyReaderAction(Action action) {
        // Actions are silently dropped when there is no reader manager.
        if (mReaderManager != null) {
            mReaderManager.getActionManager().notify(action);
        }
    }

    private void notifyReaderAction(Action.ActionName action) {
        // Wraps a bare action name into an Action whose source is TAG.
        notifyReaderAction(new Action(action, TAG));
    }

    @Override
    protected PSAdvert getReaderAdvert() {
        // The launcher's advert takes precedence, and the superclass's advert is used only when
        // that is null.
        if (ReaderPluginLauncher.advert != null) {
            return ReaderPluginLauncher.advert;
        }
        return super.getReaderAdvert();
    }

    @Override
    protected void setupAdvert() {
        // Runs after the superclass has set up the ad views, then adds close buttons, listeners
        // and centering to them.
        super.setupAdvert();
        try {
            // The top block runs only when the ad toolbar exists and contains its close button;
            // the button is captured in the same condition.
            if (mAdViewToolbar != null && (mAdViewTopCloseButton = mAdViewToolbar.findViewById(R.id.ad_view_toolbar_closeButton)) != null) {
                if (mAdViewTop != null) {
                    mAdViewTop.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                // The close button is revealed only when the launcher setting
                                // allows it and it is not already visible.
                                if (mShowAdvertCloseButton && mAdViewTopCloseButton.getVisibility() != View.VISIBLE) {
                                    mAdViewTopCloseButton.setVisibility(View.VISIBLE);
                                }

                                PSAdvert advert = getReaderAdvert();
                                if (advert != null &&
                                        mAdViewBottom != null &&
                                        advert.showBottomBarAd) {
                                    // The bottom ad is fetched only after the top ad settles,
                                    // whether it loads here or fails below.
                                    fetchAdd(mAdViewBottom);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            try {
                                PSAdvert advert = getReaderAdvert();
                                if (advert != null && advert.showBottomBarAd) {
                                    // A failed top ad still triggers the bottom fetch, so one
                                    // failure does not block the other banner.
                                    fetchAdd(mAdViewBottom);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    //Center the top ad
                    RelativeLayout.LayoutParams adViewTopParams = (RelativeLayout.LayoutParams) mAdViewTop.getLayoutParams();
                    // The cast assumes the ad's parent is a RelativeLayout; a value of 1 turns the
                    // centering rule on.
                    adViewTopParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    mAdViewTop.setLayoutParams(adViewTopParams);
                }

                mAdViewTopCloseButton.setOnClickListener(view -> {
                    try {
                        // Closing hides the whole ad toolbar container, not only the ad view.
                        mAdViewToolbar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Brought to the front so the button is drawn above the ad.
                mAdViewTopCloseButton.bringToFront();
            }

            if (mAdViewFooter != null && (mAdViewBottomCloseButton = mAdViewFooter.findViewById(R.id.ad_view_footer_closeButton)) != null) {
                if (mAdViewBottom != null) {
                    // The bottom listener only reveals its close button and triggers no further
                    // fetch.
                    mAdViewBottom.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            try {
                                if (mShowAdvertCloseButton && mAdViewBottomCloseButton.getVisibility() != View.VISIBLE) {
                                    mAdViewBottomCloseButton.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    //Center the bottom ad
                    RelativeLayout.LayoutParams adViewFooterParams = (RelativeLayout.LayoutParams) mAdViewBottom.getLayoutParams();
                    adViewFooterParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    mAdViewBottom.setLayoutParams(adViewFooterParams);
                }

                mAdViewBottomCloseButton.setOnClickListener(view -> {
                    try {
                        // Closing hides the whole footer container.
                        mAdViewFooter.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                mAdViewBottomCloseButton.bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region IAdvertHandler
    @Override
    public void showAdvert(boolean show) {
        // Toggles the ad views the superclass manages, as requested by the action helper.
        try {
            if (show) {
                showAdView();
            } else {
                hideAdView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchAd() {
        try {
            PSAdvert advertToShow = getReaderAdvert();
            if (advertToShow != null) {
                // When top ads are on, only the top ad is fetched here, and the bottom one follows
                // from the top listener; for example, top off and bottom on fetches the bottom ad
                // directly.
                if (advertToShow.showTopBarAd) {
                    fetchAdd(mAdViewTop);
                } else if (advertToShow.showBottomBarAd) {
                    fetchAdd(mAdViewBottom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetAdCount() {
        // Clears the superclass's ad counter when the action helper asks.
        mAdCount = 0;
    }
    //endregion
}
