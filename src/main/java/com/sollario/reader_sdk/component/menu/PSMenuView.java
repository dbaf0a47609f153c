/*
 * A FrameLayout built in code. setup adds a vertical RecyclerView that fills the panel and colours
 * the panel through PSMenuHelper.updateMenuViews; after that, getRecyclerView is no longer null
 * and PSMenuHelper can place the panel and fill its list. The loaded flag is only stored here.
 * PSMenuHelper.setupAdapter sets it after giving the list its adapter.
 */
package com.sollario.reader_sdk.component.menu;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * The menu panel: a list of the menu's rows on a plain background. PSMenuHelper fills the list.
 */
public class PSMenuView extends FrameLayout {

    private static final String TAG = "PS_" + PSMenuView.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private boolean mLoaded;

    public PSMenuView(Context context) {
        super(context);
    }

    /**
     * A failure is reported and also passed to the loading callback.
     */
    public void setup(PSMenuHelper menuHelper, LoadingCallback loadingCallback) {
        try {
            // A clickable view consumes touches, so taps on empty parts of the open panel do not
            // reach the views behind the drawer.
            setClickable(true);
            // Each call adds another list, so calling setup twice leaves two lists of which only
            // the newest is returned by getRecyclerView.
            mRecyclerView = new RecyclerView(getContext());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            menuHelper.updateMenuViews(this);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            if (loadingCallback != null)
                loadingCallback.failed(ce);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }
}
