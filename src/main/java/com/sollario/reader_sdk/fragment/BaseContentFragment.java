/*
 * Keeps the current content, its id from the arguments and two main-looper handlers, and defines
 * the setup hooks that subclasses override. update decides whether new content replaces the old,
 * and getItemId picks the best id available. Both handlers are emptied and nulled in onDestroy, so
 * posted work never runs afterwards.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Base of fragments that show one piece of content. Setup runs in three steps: setupArguments
 * and setupComponents in onCreate, setupViews once the layout is inflated.
 */
public abstract class BaseContentFragment<T> extends BaseFragment {

    private static final String TAG = "PS_" + BaseContentFragment.class.getSimpleName();

    public static final String ARG_CONTENT_ID = "arg_contentId";

    /**
     * Null until a subclass sets it or update accepts content.
     */
    protected T mContent;
    protected String mContentId;
    /**
     * Both handlers post to the main looper.
     */
    protected Handler mHandler;
    protected Handler mUIHandler;

    public abstract void loadContent();

    public abstract boolean decrypt();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
        // Arguments are read before setupComponents, so components can rely on mContentId.
        setupArguments(getArguments());
        setupComponents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The view is null when getLayout returns 0, and then no view setup happens.
        if (view != null) {
            setupViews(view);
        }
        return view;
    }

    public void setupArguments(Bundle args) {
        if (args != null) {
            mContentId = args.getString(ARG_CONTENT_ID);
        }
    }

    public void setupComponents() {
    }

    public void setupViews(View view) {
    }

    /**
     * Takes new content. Returns true when it differs from the current content.
     */
    public boolean update(T content) {
        try {
            // Null content and content equal to the current one are ignored: updating with an
            // equal copy returns false and keeps the old object.
            if (content != null && !content.equals(mContent)) {
                mContent = content;
                return true;
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
        return false;
    }

    protected String getItemId() {
        // Prefers the loaded content's own id and falls back to the argument id, for example
        // before any content has loaded.
        return mContent instanceof IContent ? ((IContent) mContent).getId() : mContentId;
    }

    public String getContentId() {
        return mContentId;
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped first, then the handlers are nulled, so later code must check
        // for null before posting.
        mHandler.removeCallbacksAndMessages(null);
        mUIHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mUIHandler = null;
        super.onDestroy();
    }
}
