/*
 * Base for fragments that show IContent items in a RecyclerView. setupViews attaches an adapter,
 * which the subclass supplies once and which is tinted from getSettings, along with a fresh layout
 * manager, and it finds the empty-state view; onActivityCreated then calls loadContent. Callers
 * pass items in with setContents and push them to the adapter with updateItems, which also toggles
 * the empty-state view. handleAction handles two selection actions, clearing the adapter's
 * selection or handing it to the actOnSelection hook, and leaves every other action to the parent
 * class.
 */
package com.sollario.reader_sdk.fragment.content;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.ActionContentFragment;

import java.util.HashMap;
import java.util.List;

public abstract class RecycledContentFragment<T extends IContent, S extends RecyclerView.ViewHolder> extends ActionContentFragment<T>
{
    private static final String TAG = "PS_" + RecycledContentFragment.class.getSimpleName();

    /**
     * cancelSelection sets this to false; nothing in this class sets it to true.
     */
    protected boolean isEditing = false;
    /**
     * Tab number this fragment answers to: an ACT_ON_SELECTION action is only acted on when its
     * TAB_NUM equals this value, which is 0 by default.
     */
    protected int tabVariable = 0;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created once through getAdapter and reused on later setupViews calls.
     */
    protected BaseRecyclerViewAdapter<T, S> mAdapter;

    /**
     * Latest list given to setContents; it reaches the adapter only when updateItems runs.
     */
    protected List<T> mContents;
    protected View.OnClickListener mItemClickListener;
    /**
     * Empty-state view, shown whenever the adapter is null or has no items.
     */
    protected View mNoneAvailable;

    protected PSConfigGenericViewSettings mSettings;

    public RecycledContentFragment()
    {
        // getSettings runs in this constructor, before the subclass's field initialisers and
        // constructor body, so implementations must not rely on subclass instance state.
        mSettings = getSettings();
    }

    protected abstract PSConfigGenericViewSettings getSettings();

    @Override
    public boolean handleAction(Action action)
    {
        if(action != null)
        {
            try
            {
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                // Both handled actions return true even when nothing happens, such as with a null
                // adapter or a different tab. Any other action, or an exception here, falls
                // through to super.handleAction.
                switch (actionName)
                {
                    case CANCEL_ACTION_MODE:
                        if (mAdapter != null)
                        {
                            cancelSelection(mAdapter.getSelection());
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case ACT_ON_SELECTION:
                        if (mAdapter != null)
                        {
                            // TAB_NUM must arrive as an Integer. For example, TAB_NUM 1 on a
                            // fragment whose tabVariable is 0 is consumed but leaves the selection
                            // untouched.
                            Object responseObject = params.get(Action.ActionParam.TAB_NUM);
                            if (responseObject instanceof Integer)
                            {
                                int tab = (int) responseObject;

                                if (tab == tabVariable)
                                {
                                    actOnSelection(mAdapter.getSelection());
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                }
            }
            catch (Exception e)
            {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }

        return super.handleAction(action);

    }

    /**
     * Hook that receives the adapter's current selection when an ACT_ON_SELECTION action targets
     * this tab; it does nothing here.
     */
    public void actOnSelection(List<T> selection)
    {

    }

    public void cancelSelection(List<T> selection)
    {
        try
        {
            // Edit mode is ended before the adapter clears its selections.
            isEditing = false;
            if (mAdapter != null)
            {
                mAdapter.cancelSelections();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        try
        {
            if(mAdapter != null)
            {
                // Copies the hint into the adapter only if it already exists; an adapter created
                // later does not get the value from this method.
                mAdapter.mIsVisible = getUserVisibleHint();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void onActivityCreated(Bundle args)
    {
        super.onActivityCreated(args);

        try
        {
            // loadContent comes from the parent class; a failure here is reported rather than
            // thrown.
            loadContent();
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void setupViews(View rootView)
    {
        super.setupViews(rootView);

        try
        {
            mRecyclerView = rootView.findViewById(R.id.recyclerView);

            setupAdapterListeners();
            // The adapter is kept across calls and colours are applied only when it is first
            // created. Each new list view gets a layout manager and the adapter.
            if(mAdapter == null)
            {
                mAdapter = getAdapter();

                try
                {
                    if(mSettings != null)
                    {
                        // A colour of 0 means not configured, so the adapter keeps its own
                        // default.
                        if (mSettings.selectionColour != 0)
                        {
                            mAdapter.setSelectionColour(mSettings.selectionColour);
                        }
                        if(mSettings.textColor != 0)
                        {
                            mAdapter.setTextColour(mSettings.textColor);
                        }
                    }
                }
                catch (Exception e)
                {
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                }
            }

            // A new layout manager is made each time because RecyclerView rejects one already
            // attached to another RecyclerView; subclasses pick its kind by overriding
            // getLayoutManager.
            mLayoutManager = getLayoutManager();
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);

            mNoneAvailable = rootView.findViewById(R.id.noneAvailable);
            try
            {
                // Only a TextView empty-state view takes the configured text colour; other view
                // types keep their own styling.
                if(mSettings != null && mSettings.textColor != 0 && mNoneAvailable instanceof TextView)
                {
                    ((TextView)mNoneAvailable).setTextColor(mSettings.textColor);
                }
            }
            catch (Exception e)
            {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Hook run on every setupViews call, before the adapter is created on the first call; it does
     * nothing here.
     */
    protected void setupAdapterListeners()
    {
        // no-op
    }

    protected abstract BaseRecyclerViewAdapter<T, S> getAdapter();

    /**
     * Only stores the list; nothing changes on screen until updateItems.
     */
    public void setContents(List<T> items)
    {
        mContents = items;
    }

    public void updateItems()
    {
        try
        {
            // Needs the adapter from setupViews; if it is null, the exception is reported and the
            // empty-state view is left as it was.
            mAdapter.setItems(mContents);
            mAdapter.notifyDataSetChanged();

            showHideEmpty();
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    public void showHideEmpty()
    {
        try
        {
            // A null adapter counts as empty, so the empty-state view is shown.
            if (mAdapter != null && mAdapter.getItemCount() > 0)
            {
                hideEmpty();
            }
            else
            {
                showEmpty();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    protected void hideEmpty()
    {
        try
        {
            if (mNoneAvailable != null)
            {
                // post queues the change on the view's UI thread instead of applying it at once,
                // so show and hide requests take effect in the order they were made.
                mNoneAvailable.post(() -> mNoneAvailable.setVisibility(View.GONE));
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    protected void showEmpty()
    {
        try
        {
            if (mNoneAvailable != null)
            {
                mNoneAvailable.post(() -> mNoneAvailable.setVisibility(View.VISIBLE));
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    protected RecyclerView.LayoutManager getLayoutManager()
    {
        // Default is a vertical list laid out top to bottom, not reversed.
        return new LinearLayoutManager(getLifecycleActivity(), RecyclerView.VERTICAL, false);
    }
}
