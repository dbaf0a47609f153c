/*
 * Turns a list of SearchResults into rows showing a page thumbnail, a page label and the matching
 * text. Thumbnail URLs come from the endpoint manager and images load through the image manager.
 * Thumbnail size is fixed when a view is created; colour and content are set at each bind.
 * setSearchResults swaps the list without notifying, so the caller must notify the adapter for
 * rows to change.
 */
package com.sollario.psreadersdk.adapter.search;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Search hits: the page's thumbnail, its page label and the matching text. Each row's tag is its
 * SearchResult.
 */
public class PSSearchAdapter extends RecyclerView.Adapter<PSSearchAdapter.ResultVH> {

    private static final String TAG = "PS_" + PSSearchAdapter.class.getSimpleName();

    /**
     * Public and read at bind time, so a new colour reaches only rows bound after it is set.
     */
    public int mTextColour = Color.BLACK;

    private final View.OnClickListener mClickListener;
    private final IImageManager mImageManager;
    private final IEndpointManager mEndpointManager;
    private final int mThumbnailHeight;
    private final String mPageLabel;
    /**
     * Never null: it starts empty and setSearchResults turns null into an empty list, so
     * getItemCount always works.
     */
    private List<SearchResult> mResults = new ArrayList<>();

    public PSSearchAdapter(View.OnClickListener clickListener, IImageManager imageManager, IEndpointManager endpointManager, String thumbnailHeightPx, String pageLabel) {
        mClickListener = clickListener;
        mImageManager = imageManager;
        mEndpointManager = endpointManager;
        // A non-numeric string throws NumberFormatException here, and the adapter is not built.
        mThumbnailHeight = Integer.parseInt(thumbnailHeightPx);
        mPageLabel = pageLabel;
    }

    public void setSearchResults(List<SearchResult> results) {
        mResults = results != null ? results : new ArrayList<>();
    }

    @Override
    public ResultVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_search_item, parent, false);
        view.setOnClickListener(mClickListener);
        ResultVH holder = new ResultVH(view);
        holder.mThumbnail.getLayoutParams().height = mThumbnailHeight;
        // Width is three quarters of the height in integer maths: 200 px gives 150, and 201 px
        // gives 603 / 4 = 150.
        holder.mThumbnail.getLayoutParams().width = mThumbnailHeight * 3 / 4;
        return holder;
    }

    @Override
    public void onBindViewHolder(ResultVH holder, int position) {
        try {
            SearchResult result = mResults.get(position);
            // The click listener finds the tapped result through this tag.
            holder.itemView.setTag(result);
            // Label and page number joined by a space, e.g. label Page and page 12 give Page 12.
            holder.mPageLabel.setText(mPageLabel + " " + result.getPageNum());
            holder.mPageLabel.setTextColor(mTextColour);
            holder.mText.setText(result.getText());
            holder.mText.setTextColor(mTextColour);

            // Page image URL built from the result's iosPid and its encryption flag.
            String url = mEndpointManager.getPageJpgEndpoint(result.getIosPid(), result.isEncrypted()).toString();
            holder.mThumbnail.setImageDrawable(null);
            holder.mThumbnail.setTag(R.id.tag_imageUrl, url);
            mImageManager.loadImage(holder.mThumbnail, url);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    static class ResultVH extends RecyclerView.ViewHolder {
        final ImageView mThumbnail;
        final TextView mPageLabel;
        final TextView mText;

        ResultVH(View itemView) {
            super(itemView);
            mThumbnail = itemView.findViewById(R.id.search_thumbnail);
            mPageLabel = itemView.findViewById(R.id.search_pageLabel);
            mText = itemView.findViewById(R.id.search_text);
        }
    }
}
