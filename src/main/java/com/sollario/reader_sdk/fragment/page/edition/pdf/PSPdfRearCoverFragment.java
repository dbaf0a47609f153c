/*
 * Shows the rear cover of a PDF edition: it ignores fit-to-width and fits the whole page in FACING
 * mode, where the front cover fragment uses FACING_COVER.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfRearCoverFragment extends PSPdfPageFragment {

    private static final String TAG = PSPdfRearCoverFragment.class.getSimpleName();

    @Override
    public void updateOrientation() {
        // Skipped while the view control is null; failures are reported through ReaderManager and
        // not rethrown.
        try {
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
