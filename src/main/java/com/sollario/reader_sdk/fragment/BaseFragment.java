/*
 * Supplies layout inflation by resource id, a static ReaderManager reference and a check on
 * whether the hosting activity can still be used.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.ReaderManager;

/**
 * Base of the SDK's fragments: inflates getLayout() and gives access to the reader manager.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Static, so static factories can use it before an instance exists. Refreshed by every new
     * fragment, so it follows a renewed SDK.
     */
    protected static ReaderManager mReaderManager = ReaderManager.getInstance();

    public BaseFragment() {
        // Re-reads the singleton on each construction, so all fragments share the latest instance.
        mReaderManager = ReaderManager.getInstance();
    }

    public abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout id of 0 means no view: null is returned and nothing is inflated.
        return getLayout() != 0 ? inflater.inflate(getLayout(), container, false) : null;
    }

    /**
     * The hosting activity, or null while detached or hosted by a non-AppCompat activity.
     */
    public AppCompatActivity getLifecycleActivity() {
        return getActivity() instanceof AppCompatActivity ? (AppCompatActivity) getActivity() : null;
    }

    /**
     * True while the fragment is attached to a live activity, so views and context can be used.
     */
    public boolean usable() {
        // Checks that the fragment is attached, that an activity is present and that it is not
        // finishing; a late callback should test this before touching views.
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }
}
