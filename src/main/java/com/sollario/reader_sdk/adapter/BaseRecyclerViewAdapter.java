/*
 * List adapter that leaves the row layout and holder type to subclasses and forwards binding and
 * recycling to BaseRecyclerViewVH holders. Items come from setItems. A selection of items is kept
 * alongside them, toggled by position and read back as a copy. Failures while binding or selecting
 * are reported to the manager instead of breaking the list.
 */
package com.sollario.reader_sdk.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter: rows come from getLayout and getViewHolder. A BaseRecyclerViewVH is registered
 * here as its row's click listener, and the long-click listener, if any, goes on every row.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = "PS_" + BaseRecyclerViewAdapter.class.getSimpleName();

    protected List<T> mList;
    protected View.OnClickListener mItemClickListener;
    protected View.OnLongClickListener mItemLongClickListener;
    protected final List<T> mSelection = new ArrayList<>();
    protected int mSelectionColour = Color.LTGRAY;
    /** 0 keeps the row layout's own text colour. */
    protected int mTextColour;
    public boolean mIsVisible = true;

    public BaseRecyclerViewAdapter(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public abstract int getLayout(int viewType);

    protected abstract VH getViewHolder(View view, int viewType);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row root's layout params apply and
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
        VH holder = getViewHolder(view, viewType);
        if (holder instanceof BaseRecyclerViewVH) {
            view.setOnClickListener((BaseRecyclerViewVH) holder);
        }
        // Read when a row is created, so the long-click listener must be in place before rows
        // exist; rows already made keep what they had.
        if (mItemLongClickListener != null) {
            view.setOnLongClickListener(mItemLongClickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        try {
            // Holders of other types get nothing bound here.
            if (holder instanceof BaseRecyclerViewVH) {
                ((BaseRecyclerViewVH) holder).bindDataToViewHolder(mList.get(position), position);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Gives the holder a chance to undo what it bound before the row is reused.
        if (holder instanceof BaseRecyclerViewVH) {
            ((BaseRecyclerViewVH) holder).recycleViewHolder();
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * A null list shows no rows.
     */
    public void setItems(List<T> items) {
        // Stores the list as given, without copying or notifying, so the caller must call a notify
        // method after changing items.
        mList = items;
    }

    public List<T> getList() {
        return mList;
    }

    public List<T> getSelection() {
        // Returns a copy, so callers cannot change the selection held here.
        return new ArrayList<>(mSelection);
    }

    public boolean isSelected(T item) {
        return mSelection.contains(item);
    }

    /**
     * Toggles the item at the position in or out of the selection.
     */
    public void selectItem(int position) {
        try {
            T item = mList.get(position);
            // remove returns false when the item was not selected, which makes this a toggle.
            // Selecting row 2 twice adds it and then removes it; items that are equal share one
            // selection state.
            if (!mSelection.remove(item)) {
                mSelection.add(item);
            }
            notifyItemChanged(position);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    public void cancelSelections() {
        mSelection.clear();
        // Every row may have been selected, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setSelectionColour(int colour) {
        mSelectionColour = colour;
    }

    public void setTextColour(int colour) {
        mTextColour = colour;
    }
}
