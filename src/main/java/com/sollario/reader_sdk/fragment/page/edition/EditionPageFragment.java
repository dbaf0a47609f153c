/*
 * Base for edition page fragments: setupArguments reads the dual-page spread flag, the
 * fit-to-width flag and the edition guid from the fragment arguments and keeps them in fields. The
 * guid becomes the page's unique id. Subclasses supply the overlay loader and load the overlays,
 * and the PDF subclasses read isFitToWidth when they pick a view mode.
 */
package com.sollario.reader_sdk.fragment.page.edition;

import android.os.Bundle;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.IOverlayLoader;
import com.sollario.reader_sdk.fragment.page.PageFragment;

public abstract class EditionPageFragment extends PageFragment {

    private static final String TAG = EditionPageFragment.class.getSimpleName();

    private boolean isDualPageSpread;
    private boolean isFitToWidth;

    private String mEditionGuid;

    public boolean isDoublePageSpread() {
        return isDualPageSpread;
    }

    public void setDoublePageSpread(boolean doublePageSpread) {
        this.isDualPageSpread = doublePageSpread;
    }

    /**
     * Pages of this kind report "normal", the same string the bookmarks list compares against when
     * it chooses OPEN_BOOKMARK over OPEN_POPUP.
     */
    @Override
    public String getPageType() {
        return "normal";
    }

    public boolean isFitToWidth() {
        return isFitToWidth;
    }

    public void setIsFitToWidth(boolean mIsFitToWidth) {
        this.isFitToWidth = mIsFitToWidth;
    }

    public abstract IOverlayLoader getOverlayLoader();

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        // Bundle.getBoolean yields false for a missing key and getString yields null, so absent
        // entries leave both flags off and the unique id null. Any exception is wrapped in a
        // ContentException and reported instead of thrown.
        if (args != null) {
            try {
                boolean doublePageSpread = args.getBoolean(PagesAdapter.ARG_DUALPAGESPREAD);
                boolean isFitToWidth = args.getBoolean(PagesAdapter.ARG_FIT_TO_WIDTH);
                mEditionGuid = args.getString(PagesAdapter.ARG_EDITIONID);
                setDoublePageSpread(doublePageSpread);
                setIsFitToWidth(isFitToWidth);
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    /**
     * Returns the edition guid from the arguments, or null until setupArguments has stored one.
     */
    @Override
    protected String getUniqueId() {
        return mEditionGuid;
    }

    /**
     * Empty by default, so it does nothing unless a subclass overrides it.
     */
    public void createClickableRegion(MediaObject mediaObject) {
    }

    public abstract void loadOverlays();
}
