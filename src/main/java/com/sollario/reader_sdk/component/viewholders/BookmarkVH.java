/*
 * Holds the views of a bookmark row with a title and an image. On recycling, it detaches the image
 * from any pending load and shows a fixed placeholder cover.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class BookmarkVH extends BaseRecyclerViewVH{

    private static final String TAG = BookmarkVH.class.getSimpleName();

    public TextView mTitle;
    public ImageView mImageView;
    /**
     * Drawable resource id that recycleViewHolder shows in the image view; it is set in init.
     */
    public int mPlaceholder;

    public BookmarkVH(View itemView) {
        // Both constructors find the views only after the base constructor has stored or skipped
        // the click listener.
        super(itemView);
        init(itemView);
    }

    public BookmarkVH(View itemView, View.OnClickListener listener) {
        super(itemView, listener);
        init(itemView);
    }

    /**
     * A layout that lacks one of these ids leaves that field null.
     */
    private void init(View view){
        try {
            mTitle = view.findViewById(R.id.textView);
            mImageView = view.findViewById(R.id.imageView);
            mPlaceholder = R.drawable.cover_placeholder;
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /*
       For recyclerview
    */

    @Override
    public void recycleViewHolder() {
        super.recycleViewHolder();
        try {
            // The image field is null when the row layout has no R.id.imageView, and recycling
            // then resets nothing.
            if (mImageView != null) {
                //Stop any sort of async from image setting
                mImageView.setTag(R.id.tag_imageUrl, null);
                // The image is cleared first, so the placeholder is what the view ends up with.
                mImageView.setImageDrawable(null);
                mImageView.setImageBitmap(null);
                mImageView.setImageResource(mPlaceholder);
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
