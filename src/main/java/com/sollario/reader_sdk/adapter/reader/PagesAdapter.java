/*
 * Supplies the page fragments for a pager over an edition's page groups, one group per position.
 * makeFragment picks a fragment kind from the dual-spread and fit-to-width flags and hands it the
 * shared callback and unique-id checker. getItem then fills the fragment's argument bundle with
 * the group's content id, the edition id and both flags. updateContents compares incoming groups
 * with the held ones and either rebuilds every fragment or updates the changed fragments in place.
 * Set the edition and flags before fragments are built, because each fragment takes their values
 * when it is made.
 */
package com.sollario.reader_sdk.adapter.reader;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.BaseContentFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class PagesAdapter extends BasePagerAdapter<PageGroup, PageGroups>
{
    private static final String TAG = "PS_" + PagesAdapter.class.getSimpleName();

    /**
     * Bundle keys under which getItem stores the edition id and the two layout flags for each
     * fragment to read.
     */
    public static final String ARG_EDITIONID = "ARG_EDITIONID";
    public static final String ARG_FIT_TO_WIDTH = "ARG_FIT_TO_WIDTH";
    public static final String ARG_DUALPAGESPREAD = "ARG_DOUBLESPREADSPREAD";

    /**
     * Read by makeFragment and getItem as each fragment is built, so changing them does not alter
     * fragments that already exist.
     */
    private boolean mFitToWidth;
    private boolean mDualPageSpread;
    private ReaderEdition mEdition;

    /**
     * Handed by reference to every fragment makeFragment builds; setting a new one later leaves
     * earlier fragments holding the old one.
     */
    private PageCallback mPageCallback;
    private PageFragment.Listener_UniqueIdChecker mUniqueIdChecker;

    public PagesAdapter(FragmentManager fm)
    {
        super(fm);
    }

    public PagesAdapter(FragmentManager fm, PageGroups mContents)
    {
        super(fm, mContents);
    }

    /**
     * Subclasses return the fragment for each layout: a plain page, a two-page spread, the front
     * cover or the rear cover; makeFragment chooses among them.
     */
    public abstract PageFragment getPageFragment();

    public abstract PageFragment getDPSPageFragment();

    public abstract PageFragment getCoverPageFragment();

    public abstract PageFragment getRearCoverPageFragment();

    @Override
    public Fragment makeFragment(int position)
    {
        PageFragment fragment;

        // Spread layout applies only when fit-to-width is off. For example, with 5 positions, 0
        // gets the cover, 4 gets the rear cover and 1 to 3 get spread fragments. With a single
        // position, the first check wins and position 0 is a cover.
        if (isDualPageSpread() && !getFitToWidth())
        {
            if (position == 0)
                fragment = getCoverPageFragment();
            else if (position == getCount() - 1)
                fragment = getRearCoverPageFragment();
            else
                fragment = getDPSPageFragment();
        }
        else
        {
            // Fit-to-width or single-page mode uses the one plain fragment kind at every position,
            // covers included.
            fragment = getPageFragment();
        }

        //Pass in our unique ID checker
        fragment.mUniqueIdChecker = mUniqueIdChecker;

        //Pass in the page callback
        fragment.mPageCallback = mPageCallback;

        return fragment;
    }

    public ReaderEdition getEdition()
    {
        return mEdition;
    }

    public void setEdition(ReaderEdition edition)
    {
        this.mEdition = edition;
    }

    public boolean getFitToWidth()
    {
        return mFitToWidth;
    }

    public void setFitToWidth(boolean fitToWidth)
    {
        this.mFitToWidth = fitToWidth;
    }

    public boolean isDualPageSpread() {
        return mDualPageSpread;
    }

    public void setDualPageSpread(boolean mDualPageSpread)
    {
        this.mDualPageSpread = mDualPageSpread;
    }

    public PageFragment.Listener_UniqueIdChecker getUniqueIdChecker()
    {
        return mUniqueIdChecker;
    }

    public void setPageCallback(PageCallback pageCallback)
    {
        mPageCallback = pageCallback;
    }

    public void setUniqueIdChecker(PageFragment.Listener_UniqueIdChecker uniqueIdChecker)
    {
        mUniqueIdChecker = uniqueIdChecker;
    }

    /**
     * Replaces the held groups with pageGroups, choosing between a full reload and in-place
     * updates of live fragments. Any exception is reported to ReaderManager instead of being
     * thrown.
     */
    public void updateContents(boolean isFullRefresh, PageGroups pageGroups)
    {
        try
        {
            boolean reload;
            Map<BaseContentFragment, PageGroup> updateFrags = new HashMap<>(); //ALl the frags we need to update

            if (mContents == null)
            {
                reload = true;
            }
            else
            {
                // A size change or a forced refresh rebuilds everything, because positions no
                // longer line up with the managed fragments.
                if (mContents.size() != pageGroups.size() || isFullRefresh)
                {
                    reload = true;
                }
                else
                {
                    reload = false;
                    // Each key is looked up in the managed fragment array. A changed entry needs a
                    // live BaseContentFragment to update in place. If that position has no managed
                    // fragment yet, the loop falls back to a full reload. A null new value is
                    // skipped without forcing a reload.
                    Map<Integer, Object> difference = PSUtils.getDifference(this.mContents, pageGroups);
                    if (difference.size() > 0)
                    {
                        SparseArray<Fragment> currentFrags = getFragments();
                        for (Map.Entry<Integer, Object> entry : difference.entrySet()) //CHanged pages
                        {
                            Fragment frag = currentFrags.get(entry.getKey());

                            if (frag instanceof BaseContentFragment)
                            {
                                Object newObject = entry.getValue();
                                if (newObject != null)
                                    updateFrags.put((BaseContentFragment) frag, (PageGroup) newObject);
                            }
                            else
                            {
                                reload = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (reload)
            {
                // Dropping the cached ids and managed fragments before notifyDataSetChanged makes
                // the pager build fresh fragments for the new contents instead of reusing ones
                // bound to old positions.
                setContents(pageGroups);

                //Clear the fragmentId map
                fragmentIds.clear();

                //Clear the managed fragments sparse array
                //NOTE: This will get populated when notifyDatasetChanged called
                getFragments().clear();

                //Reset the data
                notifyDataSetChanged();
            }
            else if (updateFrags.size() > 0) //update the ones that changed
            {
                // Contents are swapped before the update calls so the adapter and the fragments
                // agree. When no position changed, nothing is set here and the old groups stay
                // held.
                setContents(pageGroups);

                for (Map.Entry<BaseContentFragment, PageGroup> entry : updateFrags.entrySet())
                {
                    entry.getKey().update(entry.getValue());
                }
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        // Reuses the fragment's existing bundle when it has one and adds to it, so arguments the
        // subclass already set survive. On an exception the error is reported and the fragment is
        // still returned, possibly without these arguments.
        Fragment item = super.getItem(position);

        try
        {
            Bundle arguments = item.getArguments();

            if (arguments == null)
                arguments = new Bundle();

            String itemId = getItemId(position);
            if (!TextUtils.isEmpty(itemId))
                arguments.putString(BaseContentFragment.ARG_CONTENT_ID, itemId);

            ReaderEdition edition = getEdition();
            if (edition != null)
            {
                String editionId = edition.getEditionGuid();

                // A missing edition guid is only logged; the fragment still gets the content id
                // and both flags.
                if (!TextUtils.isEmpty(editionId))
                {
                    arguments.putString(ARG_EDITIONID, editionId);
                }
                else
                {
                    Log.e(TAG, "missing editionGuid");
                }
            }

            arguments.putBoolean(ARG_FIT_TO_WIDTH, getFitToWidth());
            arguments.putBoolean(ARG_DUALPAGESPREAD, isDualPageSpread());
            item.setArguments(arguments);

        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return item;
    }

    /**
     * Builds the content id for a position from its left page's getPageId. When the group has both
     * sides, PSUtils.insertSeparator joins it with the right page's getId. The result is also
     * cached in the inherited fragmentIds map under the position. Returns null, caching nothing,
     * when there are no contents or no left page.
     */
    protected String getItemId(int position)
    {
        String itemId = null;

        try
        {
            PageGroups mContents = getContents();

            if (mContents != null)
            {
                PageGroup contentPage = mContents.get(position);

                BaseReaderPage leftPage = contentPage.getLeft();
                if (leftPage != null)
                {
                    itemId = leftPage.getPageId();
                    if (contentPage.hasBoth())
                    {
                        BaseReaderPage rightPage = contentPage.getRight();
                        if (rightPage != null)
                            itemId = PSUtils.insertSeparator(itemId, rightPage.getId());
                    }

                    if (!TextUtils.isEmpty(itemId))
                        fragmentIds.put(position, itemId);
                    else
                        Log.e(TAG, "missing itemId");
                }
            }
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return itemId;
    }

    /**
     * Accepts only PageFragment instances, subclasses included, as valid managed fragments.
     */
    @Override
    protected boolean checkValidFrag(Fragment managedFragment)
    {
        return managedFragment instanceof PageFragment; //ALl frags must follow this
    }
}
