/*
 * Shows the cover page of a PDF edition: unlike its parent, it ignores the fit-to-width flag and
 * always fits the whole page in FACING_COVER presentation.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfCoverFragment extends PSPdfPageFragment {

    private static final String TAG = PSPdfCoverFragment.class.getSimpleName();

    @Override
    public void updateOrientation() {
        // Does nothing while the view control is null, and any exception from the viewer is
        // reported through ReaderManager rather than propagated.
        try {
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING_COVER);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
