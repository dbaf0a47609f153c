/*
 * PDF page fragment that decrypts the loaded document through the reader manager's encryption
 * manager and lays the page out according to the fit-to-width flag inherited from
 * EditionPageFragment. The lifecycle and setup overrides only delegate to the parent.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.os.Bundle;
import android.view.View;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfPageFragment extends PdfPageFragment {

    private static final String TAG = "PSPdfPageFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setupPdf() {
        super.setupPdf();
    }

    @Override
    public void setupViews(View root) {
        super.setupViews(root);
    }

    @Override
    public boolean decrypt() {
        // The content's parent id is the id handed to the encryption manager, and the boolean is
        // whatever its decryptPdf returns.
        return decryptPdfDoc(mPdfDoc, mContent.getParentId());
    }

    @Override
    public boolean decryptPdfDoc(PDFDoc pdfDoc, String parentId) {
        return mReaderManager.getEncryptionManager().decryptPdf(mPdfDoc, parentId);
    }

    @Override
    public void updateOrientation() {
        try {
            if (mPdfViewCtrl != null) {
                // When fit-to-width is set the page uses FIT_WIDTH, otherwise FIT_PAGE; either way
                // only one page is presented at a time.
                if (!isFitToWidth()) {
                    mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                } else {
                    mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_WIDTH);
                }

                mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
