/*
 * Adds one plain View per popup overlay to the container, tags it with its MediaObject and page
 * position, and sizes and positions all such views in placeRegions. placeRegions runs after every
 * load and again whenever the container's size changes, so the regions follow the container.
 * Because it reads the tags back from every child, the container must hold only views added by
 * load. The completion runnable runs after each load, even one that failed.
 */
package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;

import java.util.List;

/**
 * Puts a tappable region over the page for each overlay that opens a popup. The container spans
 * the shown pages side by side; a region's place comes from its fractions of its page.
 */
public class PSOverlayLoader implements IOverlayLoader {

    private static final String TAG = "PS_" + PSOverlayLoader.class.getSimpleName();

    /**
     * Title of each page position, used as the regions' content description.
     */
    public final SparseArray<String> titleList = new SparseArray<>();

    private final ViewGroup mContainer;
    private final int mPageCount;
    private final Runnable mOnLoaded;

    public PSOverlayLoader(ViewGroup container, int pageCount, Runnable onLoaded) {
        mContainer = container;
        // A count of 0 or less is treated as one page, so each page's share of the width is always
        // the whole or a part of it.
        mPageCount = Math.max(1, pageCount);
        mOnLoaded = onLoaded;
        mContainer.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // Only a change of width or height triggers a re-place; margins are relative to the
            // container, so a plain move needs none.
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                placeRegions();
            }
        });
    }

    @Override
    public void load(final int pageNumber, final List<MediaObject> overlays) {
        // Posted so the views are added on the UI thread. An exception stops further overlays
        // being added, but it is reported and mOnLoaded still runs.
        mContainer.post(() -> {
            try {
                for (final MediaObject overlay : overlays) {
                    // Overlays without a popup id get no region.
                    if (!TextUtils.isEmpty(overlay.popupId)) {
                        View region = new View(mContainer.getContext());
                        region.setContentDescription(titleList.get(pageNumber));
                        region.setTag(R.id.tag_metaItem, overlay);
                        region.setTag(R.id.tag_metaPosition, pageNumber);
                        region.setOnClickListener(v -> ReaderManager.getInstance().getActionManager().notify(
                                new Action(Action.ActionName.OPEN_POPUP, TAG, Action.ActionParam.POPUP_ID, overlay.popupId)));
                        mContainer.addView(region);
                    }
                }
                // Places every child, those from earlier loads included. Before the container is
                // laid out its size is 0, so regions stay 0 by 0 until the layout listener places
                // them again.
                placeRegions();
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.getInstance().reportError(ex);
            }
            mOnLoaded.run();
        });
    }

    private void placeRegions() {
        // The width is split evenly among mPageCount pages laid side by side, and each page takes
        // the full height.
        float pageWidth = mContainer.getWidth() / (float) mPageCount;
        float pageHeight = mContainer.getHeight();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View region = mContainer.getChildAt(i);
            MediaObject overlay = (MediaObject) region.getTag(R.id.tag_metaItem);
            int page = (Integer) region.getTag(R.id.tag_metaPosition);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(overlay.width * pageWidth), Math.round(overlay.height * pageHeight));
            // Example: two pages in a 1000 by 700 container give pageWidth 500, so an overlay on
            // page 2 with x 0.2 and width 0.5 gets leftMargin round(1.2 × 500) = 600 and width
            // 250.
            params.leftMargin = Math.round((page - 1 + overlay.x) * pageWidth);
            params.topMargin = Math.round(overlay.y * pageHeight);
            region.setLayoutParams(params);
        }
    }
}
