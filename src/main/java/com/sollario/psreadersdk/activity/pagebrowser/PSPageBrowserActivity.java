/*
 * Shows a book's pages as a swipeable image carousel with a row of section tabs, and returns the
 * page the user taps to the activity that started it. setupArguments reads the start page and page
 * ids from the intent and asks the content manager for the pages; its callback stores the pages
 * and sections and calls loadContent, which builds the carousel items, the tabs and the
 * page-to-tab map on the UI thread. Carousel scrolls update the title and, on a manual scroll,
 * select the matching tab, while a tab chosen by the user scrolls the carousel. The
 * allowOnTabSelected flag keeps these two paths from driving each other. The activity also
 * observes reader actions between setupComponents and onDestroy.
 */
package com.sollario.psreadersdk.activity.pagebrowser;

import android.content.Intent;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.OnClickedIndexListener;
import com.sollario.reader_sdk.component.listener.OnMainImageChangedListener;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.widget.ImageCarouselView;

import java.util.ArrayList;
import java.util.List;

public class PSPageBrowserActivity extends CustomToolbarActivity implements IActionListener {

    private static final String TAG = "PS_" + PSPageBrowserActivity.class.getSimpleName();

    private ImageCarouselView mImageCarouselView;
    private TabLayout mSectionTabs;
    private List<ReaderSection> mSections;
    private List<BaseReaderPage> mPages;
    /**
     * Keys are page numbers and values are tab positions. It is rebuilt by loadContent and read
     * only through findTabForPage.
     */
    private SparseIntArray mTabs;
    /**
     * Stays -1 until setupArguments reads the intent, where a missing extra gives 1. It is a
     * 1-based page number, so it is both matched against getPageNum and turned into carousel
     * position mStartPage - 1.
     */
    private int mStartPage = -1;
    private TextView mTitle;
    /**
     * updateTabs clears this just before it selects a tab from code, so onTabSelected skips
     * scrolling the carousel for that selection and then sets the flag back to true.
     */
    private volatile boolean allowOnTabSelected = true;

    @Override
    public void setupViews(){
        super.setupViews();

        try {
            //Maps page numbers to section tab indexes
            mTabs = new SparseIntArray();

            mSectionTabs = findViewById(R.id.pagebrowser_sections);

            //Setup image carousel click listener
            OnClickedIndexListener pageClickListener = new OnClickedIndexListener() {
                @Override
                public void onClick(View view, int page) {
                    try {
                        Intent resultIntent = new Intent();
                        // Sends back the carousel index plus one, so a tap on the first image
                        // (index 0) returns page 1. This is the same 1-based numbering that the
                        // scrolls to startPage - 1 and mStartPage - 1 undo.
                        resultIntent.putExtra("pageBrowserSelectedPage", page+1);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e){
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };

            //Setup image carousel view
            mImageCarouselView = findViewById(R.id.pagebrowser_imageCarousel);
            mImageCarouselView.setImageClickListener(pageClickListener);

            OnMainImageChangedListener onMainImageChangedListener = (position, isManualScroll) -> {
                // Negative positions are ignored, and so is a position getPageForPosition cannot
                // map, because it returns null.
                if (position > -1) {
                    try {
                        BaseReaderPage currPage = getPageForPosition(position);

                        if (currPage != null)
                        {
                            updateTitle(buildTitle(currPage));

                            // The title follows every position change, but only a manual scroll
                            // moves the tab selection. A scroll started by onTabSelected or by the
                            // start-page scroll therefore leaves the tabs as they are.
                            if (isManualScroll)
                                updateTabs(currPage);
                        }
                    } catch (Exception e){
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };
            mImageCarouselView.setOnMainImageChangedListener(onMainImageChangedListener);

            mSectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        //Only scroll if the tab was not selected programmatically
                        if (allowOnTabSelected) {
                            //Find section linked to the tab
                            ReaderSection section = (ReaderSection) tab.getTag();

                            if (section != null) {
                                //Account for zero indexing
                                int scrollToPosition = section.startPage - 1;

                                //Scroll image view to that position
                                mImageCarouselView.scrollToPosition(scrollToPosition);
                            }
                        }
                        // The flag is reset even when the scroll is skipped, so the next tab the
                        // user taps scrolls the carousel again.
                        allowOnTabSelected = true;
                    } catch (Exception e){
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            mTitle = findViewById(R.id.pagebrowser_title);
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Register as an action listener
        mReaderManager.getActionManager().enableObserver(this);
    }

    @Override
    protected void onPause() {
        //Unregister as an action listener
        mReaderManager.getActionManager().disableObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //Remove action listener
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean handleAction(Action action) {
        // A null action, or any action name other than the two cases below, returns false, so the
        // caller sees it as unhandled.
        if (action != null) {
            try {
                Action.ActionName actionName = action.getName();

                switch (actionName)
                {
                    case CLOSE_VIEW:
                    {
                        // Closing the view goes through the normal back handling, which finishes
                        // the activity without setting a result.
                        onBackPressed();

                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    }
                    case NOT_SUPPORTED: {
                        mReaderManager.getActionManager().handleNotSupported(this, action);
                        return true;
                    }
                }
            } catch (Exception e){
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.getInstance().reportError(contentException);
            }
        }
        return false;
    }

    @Override
    public void loadContent() {
        super.loadContent();

        try{
            //Build the carousel and section tabs on the UI thread
            PSThreadManager.getInstance().submitOnUiThread(() -> {
                try {
                    // If the pages have not arrived yet, nothing is built; the content callback
                    // calls loadContent again once they are stored.
                    if (mPages != null) {
                        // Clearing the old tabs and the old map first lets loadContent run more
                        // than once without duplicating tabs or leaving stale tab positions.
                        mSectionTabs.removeAllTabs();
                        mTabs.clear();
                        int totalPages = mPages.size();
                        //Create an array of image locations from page urls
                        ArrayList<PageBrowserPage> items = new ArrayList<>(totalPages);

                        // With no sections, no tabs are added and mTabs stays empty, so
                        // findTabForPage returns null for every page.
                        int totalSections = mSections != null ? mSections.size() : 0;

                        int tabIndex = -1;
                        //Page that page browser should load to initially
                        BaseReaderPage startPage = null;

                        for (int i = 0; i < totalPages; i++) {
                            BaseReaderPage page = mPages.get(i);

                            PageBrowserPage pageBrowserPage = new PageBrowserPage();

                            // The page whose number equals mStartPage is remembered for the tab
                            // scroll below. If no page matches, that scroll is skipped.
                            if (page.getPageNum() == mStartPage)
                            {
                                startPage = page;
                            }

                            //Build the page image endpoint URL
                            pageBrowserPage.url = mReaderManager.getEndpointManager().getPageJpgEndpoint(page.getIosPid(), page.isEncrypted()).toString();
                            items.add(pageBrowserPage);

                            // Only the first section that starts on this page gets a tab because
                            // of the break, so two sections with the same startPage produce a
                            // single tab.
                            for (int j = 0; j < totalSections; j++) {
                                ReaderSection section = mSections.get(j);
                                if (section.startPage == page.getPageNum())
                                {
                                    //Add section tab
                                    TabLayout.Tab sectionTab = mSectionTabs.newTab().setText(section.name).setTag(section);
                                    mSectionTabs.addTab(sectionTab);

                                    // tabIndex is not reset per page, so pages map to the tab of
                                    // the most recent section. With sections starting at pages 1
                                    // and 5, pages 1–4 map to 0 and pages 5 onward to 1. Pages
                                    // before the first section start get no entry.
                                    tabIndex = sectionTab.getPosition();
                                    break;
                                }
                            }

                            if (tabIndex > -1) {
                                mTabs.put(page.getPageNum(), tabIndex);
                            }
                        }

                        //Set items against image carousel
                        mImageCarouselView.setItems(items);

                        // With the default start page of 1 this scrolls to position 0. A start
                        // page of 0 or less leaves the carousel where setItems put it.
                        if (mStartPage > 0 && mImageCarouselView != null)
                        {
                            mImageCarouselView.scrollToPosition(mStartPage - 1);
                        }

                        if (startPage != null)
                        {
                            BaseReaderPage pageToScroll = startPage;
                            // The tab scroll is posted as a separate UI task, so it runs after the
                            // current task that added the tabs has finished.
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                try {
                                    //Scroll section tabs to the start page's tab
                                    TabLayout.Tab selectTab = findTabForPage(pageToScroll);
                                    // The first child of the TabLayout is treated as the strip
                                    // holding one view per tab, in tab order. The scroll target is
                                    // that tab's right edge in right-to-left layouts and its left
                                    // edge otherwise.
                                    ViewGroup tabStrip = (ViewGroup)mSectionTabs.getChildAt(0);
                                    View tab = tabStrip.getChildAt(selectTab.getPosition());
                                    int tabPosition = mReaderManager.getConfigManager().isRightToLeft() ? tab.getRight() : tab.getLeft();
                                    mSectionTabs.scrollTo(tabPosition, 0);
                                } catch (Exception e){
                                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    contentException.setInternalException(e);
                                    ReaderManager.getInstance().reportError(contentException);
                                }
                            });
                        }
                    }
                } catch (Exception e){
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(e);
                    ReaderManager.getInstance().reportError(contentException);
                }
            });
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Called only for manual carousel scrolls. It selects the tab of the section that holds the
     * page, and does nothing when the page has no tab or its tab is already selected.
     */
    protected void updateTabs(BaseReaderPage page)
    {
        try {
            TabLayout.Tab tab = findTabForPage(page);

            //Only select tab if it is a different tab
            if (tab != null && !tab.isSelected()) {
                // This must be set before select(), because select() calls onTabSelected, which
                // reads the flag and resets it. If the tab is already selected the flag is left
                // untouched.
                allowOnTabSelected = false;
                tab.select();
            }
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * position indexes mPages directly. An empty or null list gives null, and an out-of-range
     * position throws, is reported, and also gives null.
     */
    protected BaseReaderPage getPageForPosition(int position) {
        BaseReaderPage page = null;

        try {
            if (mPages != null && mPages.size() > 0) {
                page = mPages.get(position);
            }
        } catch (Exception e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }

        return page;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_pagebrowser;
    }

    @Override
    public void setupComponents() {
        super.setupComponents();

        //Register as an action listener for interactive elements
        mReaderManager.getActionManager().addObserver(this);
    }

    @Override
    public void setupArguments(){
        super.setupArguments();

        try {
            Intent i = getIntent();
            if (i != null) {
                // The start page is read before the page load starts, so it is already set when
                // the callback's call to loadContent matches it.
                mStartPage = i.getIntExtra("pageBrowserStartPage", 1);

                ArrayList<String> pagePids = i.getStringArrayListExtra("pageBrowserPages");
                // With no page ids, no load is requested, mPages stays null and loadContent is
                // never called from here.
                if (pagePids != null && pagePids.size() > 0)
                {
                    mReaderManager.getContentManager().getPageListFromDb(pagePids, new ContentOptions(), new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                        @Override
                        public void deliverContent(List<? extends BaseReaderPage> content) {
                            try  {
                                // The unchecked cast only re-types the list. Its order becomes the
                                // carousel order, and positions in the carousel index into it.
                                mPages = (List<BaseReaderPage>)content;
                                ArrayList<ReaderSection> sections = i.getParcelableArrayListExtra("pageBrowserSections");
                                // Sections are kept only if there is at least one and setupViews
                                // has already found the tab layout. Otherwise mSections keeps its
                                // previous value, which is null on first load, and no tabs are
                                // built.
                                if (sections != null && sections.size() > 0 && mSectionTabs != null) {
                                    mSections = sections;
                                }

                                //Load content once pages are retrieved from datastore
                                loadContent();
                            } catch (Exception e){
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(e);
                                ReaderManager.getInstance().reportError(contentException);
                            }
                        }

                        @Override
                        public void failed(ContentException exception) {
                            // A failed page load goes to onContentException; mPages stays unset
                            // and loadContent is not called.
                            onContentException(exception);
                        }
                    });
                }
            }
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * The header, footer and settings all come from the page browser part of the reader config.
     */
    @Override
    protected PSConfigNavigationBar getConfigNavBar() {
        return getConfig().getPageBrowser().getHeader();
    }

    @Override
    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getPageBrowser().getFooter();
    }

    @Override
    protected PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getPageBrowser().getSettings();
    }

    private TabLayout.Tab findTabForPage(BaseReaderPage page)
    {
        TabLayout.Tab tab = null;

        try {
            if (page != null && mTabs != null) {
                // Pages without a map entry, such as those before the first section start, get -1
                // and produce no tab.
                int tabIndex = mTabs.get(page.getPageNum(), -1);

                if (tabIndex > -1)
                {
                    tab = mSectionTabs.getTabAt(tabIndex);
                }
            }
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }

        return tab;
    }

    private void updateTitle(String title)
    {
        try {
            // Nothing is set when the title view was not found in setupViews.
            if (mTitle != null) {
                mTitle.setText(title);
            }
        } catch (Exception e){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    private String buildTitle(BaseReaderPage page)
    {
        // The title uses the page's own number, not the carousel position, so the page at position
        // 0 with getPageNum 3 is titled "Page 3".
        return "Page " + page.getPageNum();
    }
}
