/*
 * Shows a horizontal, scrollable strip of page images backed by an ImageCarouselAdapter, and
 * reports which image sits in the middle as the user scrolls. init builds the adapter and a
 * horizontal LinearLayoutManager that sizes each item from the carousel's height relative to the
 * screen height. It also builds a snap-to-start smooth scroller, a scroll listener and the spacing
 * decoration. Setters mostly store a value and forward it to the adapter, while mMaxImageWidth and
 * mAutoWidth are shared with the layout manager's sizing. Scroll state is tracked so the listener
 * can tell user drags from programmatic scrolls.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.listener.OnMainImageChangedListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageCarouselView extends RecyclerView {

    private static final String TAG = ImageCarouselView.class.getSimpleName();

    private ImageCarouselAdapter mImageCarouselAdapter;
    private int mDividerMargin;
    /**
     * While true, the item width cap is recomputed from the current width each time layout params
     * are checked; setMaxImageWidth turns it off.
     */
    private boolean mAutoWidth;
    /**
     * Upper bound on item width in pixels, also used as extra layout space on each side. -1 means
     * not yet computed and forces a computation even when mAutoWidth is false.
     */
    private int mMaxImageWidth = -1;
    /**
     * Stored and forwarded to the adapter; the view itself does not scroll to it.
     */
    private int mCurrentPage = -1;
    private boolean mIsPopup = false;
    private boolean mUsePageDisplayName = false;
    private LinearLayoutManager mLayoutManager;
    private OnMainImageChangedListener mOnMainImageChangedListener;
    private ImageOptions mImageOptions;
    private SmoothScroller smoothScroller;
    /**
     * Starts true. It is set true on a drag and false once scrolling stops, and is left unchanged
     * while settling, so a fling that follows a drag still counts as the user's.
     */
    private volatile boolean isUserScrolling = true;

    public ImageCarouselView(Context context) {
        super(context);
        init(context);
    }

    public ImageCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        try {
            LayoutInflater linf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            linf.inflate(R.layout.image_carousel_view, this, true);
            mAutoWidth = true;
            // mImageOptions and mUsePageDisplayName still hold their field defaults here, since
            // init runs inside the constructor; setImageOptions and setUsePageDisplayName pass
            // later values on to the adapter.
            mImageCarouselAdapter = new ImageCarouselAdapter(mImageOptions);
            mImageCarouselAdapter.setUsePageDisplayName(mUsePageDisplayName);
            // Base spacing unit in pixels; the item decoration uses it both as is and multiplied
            // by four.
            mDividerMargin = context.getResources().getDimensionPixelOffset(R.dimen.offset);
            setHasFixedSize(true);
            setAdapter(mImageCarouselAdapter);
            // checkLayoutParams is called for a child's existing layout params as the child is
            // bound. It always returns true, so the params are kept, and it rewrites lp.width
            // along the way, so item widths follow the carousel's current size.
            mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    try {
                        int normalImageHeight = DeviceUtils.getScreenSize(context)[1];
                        if (mMaxImageWidth == -1 || mAutoWidth) {
                            // Cap example: if the carousel is 1080 px wide and the percentage
                            // resource is 30, the cap is (int)(1080 * 0.30) = 324 px.
                            mMaxImageWidth = (int) (getWidth() * (context.getResources().getInteger(R.integer.page_browser_image_width_max_percentage) / 100.0));
                        }
                        double normalizedRatio = getHeight() / (double) normalImageHeight;
                        double paddingpx = 0;
                        if (!DeviceUtils.isXLargeTablet(context) && mImageCarouselAdapter.isShowPageNumbers()) {
                            // Side paddings of 4 dp and 15 dp, each counted twice, added only on
                            // devices that are not extra-large tablets and only when page numbers
                            // are shown.
                            paddingpx = (PSUtils.dpToPx(4) * 2) + (PSUtils.dpToPx(15) * 2);
                        }
                        // Scales the carousel width by the carousel's height as a share of the
                        // screen height. Example: a screen 2000 px high and a carousel 400 px high
                        // and 1080 px wide give 0.2 * 1080 = 216 px plus any padding, which is
                        // kept because it is below a 324 px cap.
                        final int width = (int) ((normalizedRatio * getWidth()) + paddingpx);
                        if (width < mMaxImageWidth) {
                            lp.width = width;
                        } else {
                            lp.width = mMaxImageWidth;
                        }
                    } catch (Exception ex) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                    // Returned even after a failure, so the existing params stay in use, with or
                    // without a new width.
                    return true;
                }

                @Override
                protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
                    super.calculateExtraLayoutSpace(state, extraLayoutSpace);
                    // Lays out one cap width of extra content beyond each edge, so neighbouring
                    // images are ready before they scroll in.
                    extraLayoutSpace[0] = mMaxImageWidth;
                    extraLayoutSpace[1] = mMaxImageWidth;
                }
            };
            smoothScroller = new LinearSmoothScroller(context) {
                @Override protected int getHorizontalSnapPreference() {
                    // SNAP_TO_START makes a smooth scroll end with the target item at the left
                    // edge, matching the offset of 0 used for jumps in scrollToSelectedChild.
                    return SNAP_TO_START;
                }
            };
            setLayoutManager(mLayoutManager);
            addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        isUserScrolling = false;
                    }
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        int firstVisibleChild = mLayoutManager.findFirstVisibleItemPosition();
                        int lastVisibleChild = mLayoutManager.findLastVisibleItemPosition();
                        int midVisibleChild = 0;
                        if (lastVisibleChild > 1) {
                            // The middle item is the rounded average of the first and last visible
                            // positions; for 3 and 6, 4.5 rounds to 5. While the last visible
                            // position is 0 or 1, the middle is reported as 0.
                            midVisibleChild = Math.round((firstVisibleChild + lastVisibleChild) / 2.0f);
                        }
                        if (midVisibleChild > -1 && mOnMainImageChangedListener != null) {
                            // Called on every scroll step, so the listener can receive the same
                            // position many times in a row.
                            mOnMainImageChangedListener.onMainImageChanged(midVisibleChild, isUserScrolling);
                        }
                    } catch (Exception ex) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            });
            this.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent != null && view != null) {
                        try {
                            // For a view that is no longer in the adapter this is NO_POSITION
                            // (-1), and that view gets the normal margins.
                            int itemPosition = parent.getChildAdapterPosition(view);
                            int childCount = parent.getAdapter().getItemCount();

                            int leftSpace = mDividerMargin;
                            int rightSpace = mDividerMargin;

                            outRect.bottom = 4 * mDividerMargin;

                            // The first item gets a wider left edge and the last item a wider
                            // right edge. With a single item only the left side is widened,
                            // because the checks are exclusive.
                            if (itemPosition == 0) {
                                leftSpace = 4 * mDividerMargin;
                            } else if (itemPosition == (childCount - 1)) {
                                rightSpace = 4 * mDividerMargin;
                            }

                            outRect.left = leftSpace;
                            outRect.right = rightSpace;
                        } catch (Exception ex) {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public List<PageBrowserPage> getImageUrls() {
        try {
            if (mImageCarouselAdapter != null) {
                // Returns the adapter's list as the adapter gives it. An empty new list comes back
                // only when there is no adapter or the call fails.
                return mImageCarouselAdapter.getItems();
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
        return new ArrayList<>();
    }

    public void setItems(List<PageBrowserPage> pages) {
        try {
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setItems(pages);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void setImageClickListener(View.OnClickListener onClickListener) {
        try {
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setItemClickListener(onClickListener);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void setOnMainImageChangedListener(OnMainImageChangedListener onMainImageChangedListener) {
        this.mOnMainImageChangedListener = onMainImageChangedListener;
    }

    public void setCurrentPage(int currentPageIndex) {
        try {
            mCurrentPage = currentPageIndex;
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setSelectedPage(currentPageIndex);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }


    public boolean isShowPageNumbers() {
        try {
            if (mImageCarouselAdapter != null) {
                return mImageCarouselAdapter.isShowPageNumbers();
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
        return false;
    }

    public void setShowPageNumbers(boolean showPageNumbers) {
        try {
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setShowPageNumbers(showPageNumbers);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public void setMaxImageWidth(int maxImageWidth) {
        // A fixed width stops the layout manager from recomputing the cap; passing -1 still
        // triggers one computation on the next check.
        this.mAutoWidth = false;
        this.mMaxImageWidth = maxImageWidth;
    }

    public boolean isPopup() {
        return mIsPopup;
    }

    public void setPopup(boolean popup) {
        try {
            this.mIsPopup = popup;
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setPopup(popup);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void scrollToSelectedChild(int position, boolean smooth) {
        try {
            if (mLayoutManager != null) {
                if (smooth && smoothScroller != null) {
                    // The same scroller object is reused; starting it with a new target replaces
                    // any smooth scroll already in progress.
                    smoothScroller.setTargetPosition(position);
                    mLayoutManager.startSmoothScroll(smoothScroller);
                } else {
                    mLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void setImageOptions(ImageOptions imageOptions) {
        try {
            this.mImageOptions = imageOptions;
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setImageOptions(this.mImageOptions);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    public void setUsePageDisplayName(boolean usePageDisplayName) {
        try {
            this.mUsePageDisplayName = usePageDisplayName;
            if (mImageCarouselAdapter != null) {
                mImageCarouselAdapter.setUsePageDisplayName(usePageDisplayName);
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
