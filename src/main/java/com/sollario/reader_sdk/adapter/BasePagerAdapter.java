/*
 * Pager adapter whose pages are built by the subclass in makeFragment, one per item of the
 * contents list. instantiateItem records each live fragment by position and destroyItem removes
 * it, so the map always reflects the pages in use. getItemPosition answers from that map, keeping
 * recorded fragments where they are.
 */
package com.sollario.reader_sdk.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of items S. It keeps the live fragments by position; a fragment
 * dropped from that map by the subclass is recreated on the next notifyDataSetChanged.
 */
public abstract class BasePagerAdapter<T, S extends List<T>> extends FragmentStatePagerAdapter {

    protected S mContents;
    protected SparseArray<String> fragmentIds = new SparseArray<>();
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public BasePagerAdapter(FragmentManager fm) {
        // Only the current page's fragment is resumed; its neighbours are created but stay
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public BasePagerAdapter(FragmentManager fm, S contents) {
        this(fm);
        mContents = contents;
    }

    public abstract Fragment makeFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return makeFragment(position);
    }

    @Override
    public int getCount() {
        return mContents == null ? 0 : mContents.size();
    }

    public S getContents() {
        return mContents;
    }

    public void setContents(S contents) {
        mContents = contents;
    }

    public SparseArray<Fragment> getFragments() {
        return mFragments;
    }

    /**
     * Hook for subclasses: returning false keeps a fragment out of the map, so getItemPosition
     * reports it as POSITION_NONE.
     */
    protected boolean checkValidFrag(Fragment managedFragment) {
        return true;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment && checkValidFrag((Fragment) item)) {
            mFragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed only if the map still holds this very object, so a newer fragment at the same
        // position is not dropped.
        if (mFragments.get(position) == object) {
            mFragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = mFragments.indexOfValue((Fragment) object);
        // SparseArray compares values by identity. For example, a fragment recorded at position 3
        // returns 3 and keeps its place, while an unrecorded one returns POSITION_NONE.
        return index >= 0 ? mFragments.keyAt(index) : POSITION_NONE;
    }
}
