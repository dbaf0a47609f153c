/*
 * Binds a list of PageBrowserPage thumbnails to carousel rows. Each setter stores its value and
 * rebinds every row, so a change shows at once. Binding sets the shared click listener, the
 * highlight of the selected position, the page label and the image, which is loaded through the
 * manager's image loader with the current options. Bind failures are reported instead of thrown.
 */
package com.sollario.reader_sdk.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Page thumbnails of an ImageCarouselView. A click reaches an OnClickedIndexListener with the
 * item's index.
 */
public class ImageCarouselAdapter extends RecyclerView.Adapter<ImageCarouselAdapter.CarouselVH> {

    private static final String TAG = "PS_" + ImageCarouselAdapter.class.getSimpleName();

    private ImageOptions mImageOptions;
    private List<PageBrowserPage> mItems = new ArrayList<>();
    private View.OnClickListener mItemClickListener;
    /**
     * -1 matches no position, as positions start at 0, so no row is highlighted until a page is
     * selected.
     */
    private int mSelectedPage = -1;
    private boolean mShowPageNumbers;
    private boolean mUsePageDisplayName;
    private boolean mPopup;

    public ImageCarouselAdapter(ImageOptions imageOptions) {
        setImageOptions(imageOptions);
    }

    public void setImageOptions(ImageOptions imageOptions) {
        // A null value is replaced by default options, so binding never passes null options to the
        // image loader.
        mImageOptions = imageOptions != null ? imageOptions : new ImageOptions();
        notifyDataSetChanged();
    }

    public List<PageBrowserPage> getItems() {
        return mItems;
    }

    public void setItems(List<PageBrowserPage> items) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        mItems = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * One listener is shared by every row; the view passed to it is the clicked row.
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
        notifyDataSetChanged();
    }

    public void setSelectedPage(int selectedPage) {
        mSelectedPage = selectedPage;
        notifyDataSetChanged();
    }

    public boolean isShowPageNumbers() {
        return mShowPageNumbers;
    }

    public void setShowPageNumbers(boolean showPageNumbers) {
        mShowPageNumbers = showPageNumbers;
        notifyDataSetChanged();
    }

    /**
     * Page labels show the page's display name (e.g. "A3") instead of its position.
     */
    public void setUsePageDisplayName(boolean usePageDisplayName) {
        mUsePageDisplayName = usePageDisplayName;
        notifyDataSetChanged();
    }

    /**
     * In a popup the carousel sits on a light background, so labels are dark.
     */
    public void setPopup(boolean popup) {
        mPopup = popup;
        notifyDataSetChanged();
    }

    @Override
    public CarouselVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CarouselVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_carousel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CarouselVH holder, int position) {
        try {
            PageBrowserPage page = mItems.get(position);
            holder.itemView.setOnClickListener(mItemClickListener);
            // The selected page is compared with the adapter position, so it is a 0-based index
            // into the items.
            holder.itemView.setBackgroundColor(position == mSelectedPage ? ContextCompat.getColor(holder.itemView.getContext(), R.color.screens_selected) : Color.TRANSPARENT);

            holder.mPageNumber.setVisibility(mShowPageNumbers ? View.VISIBLE : View.GONE);
            holder.mPageNumber.setTextColor(mPopup ? Color.BLACK : Color.WHITE);
            // The label is the 1-based position unless display names are enabled and the page has
            // one. For example, position 2 shows "3", or the page's display name when it is set
            // and enabled.
            holder.mPageNumber.setText(mUsePageDisplayName && page.displayName != null ? page.displayName : String.valueOf(position + 1));

            // Clears the image left from the row's previous page, so it does not show while the
            // new one loads.
            holder.mImage.setImageDrawable(null);
            // The url of the page just bound is stored on the view before the load starts.
            holder.mImage.setTag(R.id.tag_imageUrl, page.url);
            ReaderManager.getInstance().getImageManager().loadImage(holder.mImage, page.url, mImageOptions);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds the image and label views, looked up once when a row is inflated.
     */
    static class CarouselVH extends RecyclerView.ViewHolder {
        final ImageView mImage;
        final TextView mPageNumber;

        CarouselVH(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.carousel_image);
            mPageNumber = itemView.findViewById(R.id.carousel_pageNumber);
        }
    }
}
