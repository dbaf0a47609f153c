/*
 * Runs text searches for the reader and lists the results in a tabbed screen; the first tab is the
 * one tied to the current edition. A search can start from a search intent, a DO_SEARCH action or
 * a tab being selected, and each of these goes through doSearch. doSearch shows the progress bar
 * and asks the content manager for results, always with the one listener built in setupComponents.
 * That listener passes results to displayResults, which posts them to the adapter through
 * mHandler; on failure it clears the list instead. Tapping a result can open the reader at that
 * result's page, and the screen listens for actions from the time setupComponents runs until
 * onDestroy.
 */
package com.sollario.psreadersdk.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.psreadersdk.R;
import com.sollario.psreadersdk.adapter.search.PSSearchAdapter;
import com.sollario.psreadersdk.widget.ItemOffsetDecoration;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.TabbedToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Handles CLOSE_VIEW, DO_SEARCH and NOT_SUPPORTED actions as an observer, and fills a RecyclerView
 * with SearchResult items.
 */
public class PSSearchActivity extends TabbedToolbarActivity implements IActionListener {

    static final String TAG = "PS_" + PSSearchActivity.class.getSimpleName();

    private PSSearchAdapter mAdapter;

    /**
     * Edition id passed to every search: either the non-empty arg_edition_id extra, or the fixed
     * pbid string that setupArguments and onFirstLoad fall back to.
     */
    private String mEditionGuid;
    private RecyclerView mRecyclerView;
    /**
     * One listener shared by every search; it is null until setupComponents runs, so a doSearch
     * call before that hands null to the content manager.
     */
    private IContentManager.IContentListListener<List<SearchResult>> mSearchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch by ACTION_SEARCH starts searching at once; doSearch reads mTabLayout and
        // mSearchListener, and any exception there is reported, not thrown.
        checkForIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Actions are delivered only while the screen is in front; onPause disables this again,
        // and the observer itself is only removed in onDestroy.
        mReaderManager.getActionManager().enableObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Replacing the stored intent makes later getIntent calls, such as the one in
            // setupArguments, see the new query and extras instead of the launch intent.
            setIntent(intent);
            checkForIntent(intent);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause so that no action is handled while the activity is
        // pausing.
        mReaderManager.getActionManager().disableObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addObserver in setupComponents; without it the action manager would keep a
        // reference to the destroyed activity.
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Called from the search listener; the list update runs on whatever thread mHandler posts to,
     * since adapters must be changed on the UI thread. Null and empty lists are both accepted.
     */
    public void displayResults(final List<SearchResult> pItems){
        try {
            // With no handler the results are not shown and the load callback is not told
            // anything.
            if(mHandler != null) {
                mHandler.post(()->{
                        try {
                            // A null list is passed straight to the adapter, as the failure path
                            // also does to clear the screen.
                            mAdapter.setSearchResults(pItems);
                            mAdapter.notifyDataSetChanged();

                            if(mContentLoadCallback != null){
                                mContentLoadCallback.loaded(true);
                            }

                            // Empty and null results still count as loaded (true above); the user
                            // just gets the "no results" toast.
                            if (pItems == null || pItems.isEmpty()) {
                                PSUtils.displayToast(this, getString(R.string.search_results_none));
                            }
                        }  catch (Exception e) {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(e);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    });
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Shows the progress bar first; it is hidden again by onContentLoaded, by the listener's
     * failure path, or when a tapped result's reader load finishes.
     */
    public void doSearch(String pTerm){
        try {
            showProgressBar();
            // The third argument is true only when the first (edition) tab is selected; for
            // example, with tab 1 selected the same term is searched with false.
            mReaderManager.getContentManager().getSearchResults(pTerm, mEditionGuid, mTabLayout.getSelectedTabPosition() == 0, mSearchListener);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.demo_search_activity;
    }

    /**
     * Returns true for the three handled actions, even when DO_SEARCH carries no usable query, and
     * false for a null action, any other name, or an exception while handling.
     */
    @Override
    public boolean handleAction(Action action) {
        if(action != null) {
            try {
                Action.ActionName name = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();

                switch (name) {
                    case CLOSE_VIEW:
                        onBackPressed();
                        Log.d(TAG, "Action: " + name);
                        return true;
                    case DO_SEARCH:
                        // The query is used only if the QUERY param is a String; a missing or
                        // non-String value is ignored silently but the action still counts as
                        // handled.
                        if (params != null) {
                            Object oQuery = params.get(Action.ActionParam.QUERY);
                            if (oQuery instanceof String) {
                                doSearch((String)oQuery);
                            }
                        }
                        Log.d(TAG, "Action: " + name);
                        return true;
                    case NOT_SUPPORTED:
                        mReaderManager.getActionManager().handleNotSupported(this, action);
                        return true;
                }
            } catch (Exception e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }
        return false;
    }

    /**
     * Called by the base class to load content; this screen loads nothing until a search runs, so
     * it reports false right away.
     */
    @Override
    public void loadContent() {
        try {
            // Means no content to load really
            if (mContentLoadCallback != null) {
                mContentLoadCallback.loaded(false);
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Hides the progress bar that doSearch showed.
     */
    @Override
    public void onContentLoaded() {
        hideProgressBar();
    }

    @Override
    public void onContentUpdated() {
        // Nothing to do
    }


    /**
     * Chooses the starting tab: with no real edition id, the edition tab is blocked and the second
     * tab is selected; otherwise the first tab is selected.
     */
    @Override
    public void onFirstLoad() {
        try {
            // Both null and the fixed pbid string mean "no edition", so both lead here.
            if (mEditionGuid == null || mEditionGuid.equals("&amp;pbid=00000000-0000-0000-0000-000000000000")) {
                ((android.view.View) mTabLayout.getTabAt(0).view).setOnTouchListener((v, e) -> { //Placed on top of first tab to intercept when they select the edition tab
                    PSUtils.displayToast(this, getString(R.string.error_search_noEdition));
                    return true;
                });
                // Stored so the later check in doSearch and any later call here see one value
                // instead of null.
                mEditionGuid = "&amp;pbid=00000000-0000-0000-0000-000000000000";
                // Selecting a tab calls onTabSelected, which searches again only if the search
                // title already holds text.
                mTabLayout.getTabAt(1).select();
            } else {
                mTabLayout.getTabAt(0).select();
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Re-runs the current search under the new tab's scope, using the text shown in the navigation
     * bar's search title.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        try {
            TextView oTitle = mNavigationBar.getSearchTitle();
            if(oTitle != null && !TextUtils.isEmpty(oTitle.getText())){
                // Quote marks are removed before searching; for example a title of "harbour" in
                // quotes becomes the term harbour.
                doSearch(oTitle.getText().toString().replace("\"", ""));
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Nothing to do
    }

    @Override
    public void onNavBarLoaded(boolean navEnabled) {
        // Nothing todo
    }

    /**
     * Reads the edition id from the intent extras and returns early when it is present and
     * non-empty; otherwise it falls back to the fixed pbid string and selects the second tab.
     */
    @Override
    public void setupArguments() {
        super.setupArguments();
        try {
            Intent oIntent = getIntent();
            if (oIntent != null) {
                Bundle oArgs = oIntent.getExtras();
                if (oArgs != null) {
                    // The extra is looked up by the key arg_edition_id; a missing key gives null,
                    // which TextUtils.isEmpty treats the same as an empty string.
                    String oEditionId = oArgs.getString("arg_edition_id", null);
                    if (!TextUtils.isEmpty(oEditionId)) {
                        mEditionGuid = oEditionId;
                        return;
                    }
                }
            }
            mEditionGuid = "&amp;pbid=00000000-0000-0000-0000-000000000000";
            // getTabAt returns null if the tab layout has fewer than two tabs, so the selection is
            // skipped then.
            TabLayout.Tab oTab = mTabLayout.getTabAt(1);
            if(oTab != null){
                oTab.select();
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Registers as an action observer and builds the listener that routes search replies back into
     * this activity.
     */
    @Override
    public void setupComponents() {
        super.setupComponents();
        try {
            mReaderManager.getActionManager().addObserver(this);
            // The listener can be called off the UI thread, which is why deliverContent goes
            // through displayResults and failed posts its UI work to mHandler.
            mSearchListener = new IContentManager.IContentListListener<List<SearchResult>>() {
                @Override
                public void deliverContent(List<SearchResult> pItems) {
                    try {
                        displayResults(pItems);
                    } catch (Exception e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    try {
                        PSSearchActivity.this.onContentException(exception);
                        mHandler.post(() -> {
                            try {
                                mAdapter.setSearchResults(null);
                                mAdapter.notifyDataSetChanged();
                                hideProgressBar();
                                PSUtils.displayToast(PSSearchActivity.this, getString(R.string.search_results_none));
                            } catch (Exception e) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                ReaderManager.getInstance().reportError(contentException);
                            }
                        });
                    } catch (Exception e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    protected PSConfigNavigationBar getConfigNavBar() {
        return getConfig().getSearch().getHeader();
    }

    @Override
    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getSearch().getFooter();
    }

    @Override
    protected PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getSearch().getSettings();
    }

    /**
     * Sets up the list: a vertical LinearLayoutManager, an adapter whose click handler opens the
     * reader, and offset and divider decorations.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        try {
            mRecyclerView = findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            // Each row's view carries its SearchResult as the view tag; taps on rows with any
            // other tag do nothing.
            mAdapter = new PSSearchAdapter(v -> {
                try {
                    Object oItem = v.getTag();
                    if (oItem instanceof SearchResult) {
                        SearchResult oResult = (SearchResult) oItem;
                        // The reader is opened only if this screen was launched from the reader or
                        // the SDK uses one reader instance; otherwise a tap has no effect.
                        if(mWasLoadedFromReader || mReaderManager.getUseSingleReaderInstance()) {
                            ContentOptions oOptions = new ContentOptions();
                            // Opens the reader at the page the match was found on.
                            oOptions.pageNum = oResult.getPageNum();

                            mReaderManager.loadReader(this, oResult.getId(), oOptions, new ReaderLoadListener() {
                                @Override
                                public void failed(ContentException exception) {
                                    try {
                                        hideProgressBar();
                                        onContentException(exception); //Display the errors we are sent
                                    } catch (Exception e) {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(e);
                                        ReaderManager.getInstance().reportError(contentException);
                                    }
                                }

                                @Override
                                public void loaded() {
                                    try {
                                        hideProgressBar();
                                    } catch (Exception e) {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(e);
                                        ReaderManager.getInstance().reportError(contentException);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(e);
                    ReaderManager.getInstance().reportError(contentException);
                }
            }, mReaderManager.getImageManager(), mReaderManager.getEndpointManager(),
                    Integer.toString(getResources().getDimensionPixelSize(R.dimen.search_height)),
                    getString(R.string.search_page));
            // The first decoration adds the double_offset dimension as spacing around items; the
            // second draws a line between rows.
            mRecyclerView.addItemDecoration(new ItemOffsetDecoration(0, getResources().getDimensionPixelSize(R.dimen.double_offset), false));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            //Support Styling
            if(getConfigSettings() != null && getConfigSettings().textColor != 0){
                // A textColor of 0 counts as not configured, so the adapter's default colour is
                // kept.
                mAdapter.mTextColour = getConfigSettings().textColor;
            }
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Applies the configured text colour to the search results.
     */
    @Override
    protected void updateTheme(){
        super.updateTheme();

        try {
            //Support Styling
            if (getConfigSettings() != null && mAdapter != null && getConfigSettings().textColor != 0) {
                mAdapter.mTextColour = getConfigSettings().textColor;
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Starts a search only for ACTION_SEARCH intents, compared without regard to case, that carry
     * a non-empty "query" extra; any other intent is ignored.
     */
    protected void checkForIntent(Intent pIntent){
        try {
            if(pIntent != null){
                String oAction = pIntent.getAction();
                if(Intent.ACTION_SEARCH.equalsIgnoreCase(oAction)){
                    String oQuery = pIntent.getStringExtra("query");
                    if(!TextUtils.isEmpty(oQuery)){
                        doSearch(oQuery);
                    }
                }
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
