/*
 * Binds each IContent in the adapter's list to a BookmarkVH row built from ui_bookmark_item.
 * onBindViewHolder writes the item and its position into the row's tags, paints the selection
 * colour or transparent, sets the title, and either shows the holder's placeholder or hands a
 * ReaderPage thumbnail URL to the reader's image manager. Clicks reach the listener given to the
 * base class through each holder. Long presses go through a wrapper that selects the row by the
 * position tag written at bind time. Errors while binding are reported to ReaderManager, not
 * thrown.
 */
package com.sollario.reader_sdk.adapter.bookmarks;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * Bookmark rows: title, thumbnail, and the item and its position as row tags for the click
 * listeners.
 */
public class PSBookmarksListAdapter extends BaseRecyclerViewAdapter<IContent, BookmarkVH> {

    private static final String TAG = "PS_" + PSBookmarksListAdapter.class.getSimpleName();

    public PSBookmarksListAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        super(clickListener);
        // A long press the listener takes (it starts editing) also selects its row.
        mItemLongClickListener = v -> {
            // A null listener counts as not taken, so the row is not selected and the press is
            // left to the system.
            boolean taken = longClickListener != null && longClickListener.onLongClick(v);
            if (taken) {
                // The position comes from the tag written in onBindViewHolder, so it is the row's
                // position at its last bind.
                selectItem((Integer) v.getTag(R.id.tag_metaPosition));
            }
            return taken;
        };
    }

    @Override
    public int getLayout(int viewType) {
        return R.layout.ui_bookmark_item;
    }

    @Override
    protected BookmarkVH getViewHolder(View view, int viewType) {
        return new BookmarkVH(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkVH holder, int position) {
        try {
            IContent item = mList.get(position);
            holder.itemView.setTag(R.id.tag_metaItem, item);
            holder.itemView.setTag(R.id.tag_metaPosition, position);
            // Both branches set a colour because a recycled row would otherwise keep the previous
            // row's selection background.
            holder.itemView.setBackgroundColor(isSelected(item) ? mSelectionColour : Color.TRANSPARENT);

            holder.mTitle.setText(item.getDisplayName());
            // Zero means no text colour was set, and the title then keeps its layout colour.
            if (mTextColour != 0) {
                holder.mTitle.setTextColor(mTextColour);
            }

            // Only ReaderPage items have a thumbnail URL; any other item, or an empty URL, gets
            // the placeholder.
            String imageUrl = item instanceof ReaderPage ? ((ReaderPage) item).getThumbnailUrl() : null;
            if (TextUtils.isEmpty(imageUrl)) {
                holder.mImageView.setImageResource(holder.mPlaceholder);
            } else {
                holder.mImageView.setTag(R.id.tag_imageUrl, imageUrl);
                ReaderManager.getInstance().getImageManager().loadImage(holder.mImageView, imageUrl);
            }
        } catch (Exception e) {
            // Any exception, such as a position beyond the list, is wrapped and reported, so the
            // row may stay partly bound.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
