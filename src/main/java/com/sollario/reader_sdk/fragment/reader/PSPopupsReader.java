/*
 * Builds page groups from the edition held in mContent, hands them to PSPagesAdapter and moves the
 * ViewPager to a requested page. Setup runs through setupArguments (edition and options from the
 * bundle), setupViews (pager and adapter) and then loadContent; updateCollection repeats the load
 * with new data. handleAction turns navigation, fit-to-width, bookmark, share and print actions
 * into pager moves or calls on the current page. Every failure is reported through report instead
 * of being thrown.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.reader.PSPagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;

import java.util.List;

/**
 * The reader: a pager over an edition's pages. With spreads on (config) and fit-to-width off, the
 * first page is a cover, the middle pages go in pairs and the last page is a rear cover; this
 * needs an even page count, so an odd edition is shown as single pages.
 */
public class PSPopupsReader extends ActionContentFragment<ReaderEdition> {

    private static final String TAG = "PS_" + PSPopupsReader.class.getSimpleName();

    public static final String ARG_EDITION = "arg_edition";
    public static final String ARG_CONTENT_OPTIONS = "contentoptions";

    protected ViewPager mViewPager;
    protected PSPagesAdapter mAdapter;
    protected ContentOptions mOptions;
    /**
     * Kept in a field, not in the arguments, so only instances made by newInstance have it.
     */
    protected PageCallback mPageCallback;
    /**
     * False at start and flipped by TOGGLE_FIT_TO_WIDTH; while it is true every page is grouped
     * singly.
     */
    protected boolean mFitToWidth;

    public static PSPopupsReader newInstance(ReaderEdition edition, ContentOptions options, PageCallback pageCallback) {
        PSPopupsReader fragment = new PSPopupsReader();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EDITION, edition);
        args.putParcelable(ARG_CONTENT_OPTIONS, options);
        fragment.setArguments(args);
        fragment.mPageCallback = pageCallback;
        return fragment;
    }

    @Override
    public int getLayout() {
        return R.layout.ps_reader_fragment;
    }

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        // Edition and options come from the bundle; super reads the content id.
        if (args != null) {
            mContent = args.getParcelable(ARG_EDITION);
            mOptions = args.getParcelable(ARG_CONTENT_OPTIONS);
        }
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        try {
            mViewPager = view.findViewById(R.id.reader_pager);
            // Uses the child fragment manager, since the page fragments live inside this fragment.
            mAdapter = new PSPagesAdapter(getChildFragmentManager());
            mAdapter.setPageCallback(mPageCallback);
            // Supplies the current edition guid, or null before an edition is set.
            mAdapter.setUniqueIdChecker(() -> mContent != null ? mContent.getEditionGuid() : null);
            mViewPager.setAdapter(mAdapter);
            // Loaded only once the adapter is attached, so showPages finds it.
            loadContent();
        } catch (Exception e) {
            report(e);
        }
    }

    @Override
    public void loadContent() {
        // Without options the target page number is 0.
        showPages(mOptions != null ? mOptions.pageNum : 0);
    }

    /**
     * Groups the edition's pages and opens the group holding pageNum.
     */
    protected void showPages(int pageNum) {
        try {
            if (mAdapter != null && mContent != null && mContent.getPages() != null) {
                List<BaseReaderPage> pages = mContent.getPages();
                // Spreads need the config setting and an even page count; with 5 pages they are
                // off.
                boolean spreads = mReaderManager.getConfigManager().getReader().getSettings().doublePageSpread && pages.size() % 2 == 0;
                PageGroups groups = new PageGroups();
                for (int i = 0; i < pages.size(); i++) {
                    // A pair also takes the next page, and ++i skips that page. Six pages at
                    // indexes 0 to 5 give the groups [0], [1,2], [3,4], [5]; the first and last
                    // indexes are never paired.
                    boolean pair = spreads && !mFitToWidth && i > 0 && i < pages.size() - 1;
                    groups.add(pair ? new PageGroup(pages.get(i), pages.get(++i)) : new PageGroup(pages.get(i)));
                }
                mAdapter.setEdition(mContent);
                mAdapter.setFitToWidth(mFitToWidth);
                mAdapter.setDualPageSpread(spreads);
                mAdapter.updateContents(true, groups);
                // Navigates after the contents are replaced, since goToPage searches the adapter's
                // groups.
                goToPage(pageNum);
            }
        } catch (Exception e) {
            report(e);
        }
    }

    public void updateCollection(ReaderEdition edition, ContentOptions options) {
        try {
            mContent = edition;
            mOptions = options;
            if (getArguments() != null) {
                // The arguments are updated too, so a recreated fragment reads the new edition and
                // options.
                getArguments().putParcelable(ARG_EDITION, edition);
                getArguments().putParcelable(ARG_CONTENT_OPTIONS, options);
            }
            loadContent();
        } catch (Exception e) {
            report(e);
        }
    }

    public void goToPage(int pageNum) {
        try {
            PageGroups groups = mAdapter.getContents();
            // Picks the first group that holds the page and moves without animation; if none does,
            // the pager stays where it is.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).isPageNum(pageNum)) {
                    mViewPager.setCurrentItem(i, false);
                    return;
                }
            }
        } catch (Exception e) {
            report(e);
        }
    }

    public PageGroup getCurrentPage() {
        // Needs a non-empty adapter; with no pages the get call throws.
        return mAdapter.getContents().get(mViewPager.getCurrentItem());
    }

    /**
     * The page numbers shown at a pager position, e.g. "5" or "2-3" for a spread.
     */
    public String getPageNumberString(int position) {
        PageGroup group = mAdapter.getContents().get(position);
        return group.hasBoth() ? group.getLeft().getPageNum() + "-" + group.getRight().getPageNum() : String.valueOf(group.getPage().getPageNum());
    }

    @Override
    public boolean handleAction(Action action) {
        try {
            // Actions are handled only while the fragment is resumed and pages are shown;
            // otherwise they fall to super, which returns false.
            if (action != null && isResumed() && mAdapter != null && mAdapter.getCount() > 0) {
                switch (action.getName()) {
                    case OPEN_NEXT_PAGE:
                        // ViewPager clamps out-of-range items, so next on the last page and
                        // previous on the first stay put.
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                        return true;
                    case OPEN_PREVIOUS_PAGE:
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                        return true;
                    case TOGGLE_FIT_TO_WIDTH:
                        mFitToWidth = !mFitToWidth;
                        // The groups are rebuilt around the page the current group returns from
                        // getPage, so that page stays in view after regrouping.
                        showPages(getCurrentPage().getPage().getPageNum());
                        // Posted: the action manager must not be re-entered while it notifies.
                        mUIHandler.post(() -> mReaderManager.getActionManager().notify(
                                new Action(Action.ActionName.UPDATED_FIT_TO_WIDTH, TAG, Action.ActionParam.STATE, mFitToWidth)));
                        return true;
                    case ADD_BOOKMARK:
                        // Bookmarks use the current group's getPage page together with the
                        // edition.
                        mReaderManager.getBookmarkManager().addBookmark(getCurrentPage().getPage(), mContent, true, null);
                        return true;
                    case REMOVE_BOOKMARK:
                        mReaderManager.getBookmarkManager().removeBookmark(getCurrentPage().getPage(), mContent, true, null);
                        return true;
                    case SHARE_PAGE:
                    case PRINT_PAGE:
                        // Adapter fragments are indexed by pager position; a fragment that is not
                        // a PageFragment is skipped, but the action still counts as handled.
                        Fragment page = mAdapter.getFragments().get(mViewPager.getCurrentItem());
                        if (page instanceof PageFragment) {
                            if (action.getName() == Action.ActionName.SHARE_PAGE) {
                                ((PageFragment) page).sharePage();
                            } else {
                                ((PageFragment) page).printPage();
                            }
                        }
                        return true;
                }
            }
        } catch (Exception e) {
            report(e);
        }
        // Reached for unhandled names and after an exception, and returns false here.
        return super.handleAction(action);
    }

    @Override
    public boolean decrypt() {
        // Always reports success.
        return true;
    }

    /**
     * Wraps any exception as an EXCEPTION ContentException tagged with this class and passes it to
     * ReaderManager.
     */
    private void report(Exception e) {
        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
        ex.setInternalException(e);
        ReaderManager.getInstance().reportError(ex);
    }
}
