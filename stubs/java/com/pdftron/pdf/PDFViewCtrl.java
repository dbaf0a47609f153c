// Stand-in for the PDF SDK (not served here): a plain view that holds the document and its view modes; it draws nothing.
package com.pdftron.pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pdftron.common.PDFNetException;

import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends FrameLayout {

    public enum PageViewMode {
        FIT_PAGE,
        FIT_WIDTH
    }

    public enum PagePresentationMode {
        SINGLE,
        FACING,
        FACING_COVER
    }

    private final ReentrantLock mDocLock = new ReentrantLock();
    private PDFDoc mDoc;
    private PageViewMode mPageViewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode mPagePresentationMode = PagePresentationMode.SINGLE;
    private double mZoom;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Refuses a document that cannot be read as a PDF, e.g. one still encrypted. */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        if (!doc.initSecurityHandler()) {
            throw new PDFNetException("document cannot be read");
        }
        mDoc = doc;
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void setPageViewMode(PageViewMode mode) {
        mPageViewMode = mode;
    }

    public PageViewMode getPageViewMode() {
        return mPageViewMode;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPagePresentationMode = mode;
    }

    public PagePresentationMode getPagePresentationMode() {
        return mPagePresentationMode;
    }

    public void setZoom(double zoom) {
        mZoom = zoom;
    }

    public double getZoom() {
        return mZoom;
    }

    /** Keeps the document to the calling thread until docUnlock. cancelThreads is not used. */
    public void docLock(boolean cancelThreads) {
        mDocLock.lock();
    }

    public void docUnlock() {
        mDocLock.unlock();
    }
}
