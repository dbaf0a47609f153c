// Stand-in for the PDF SDK (not served here): a plain view that holds the document and its presentation mode; it draws a blank sheet per page, not their content.
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
    private PagePresentationMode mPagePresentationMode = PagePresentationMode.SINGLE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Side by side, a white sheet with a grey frame and its number for each page of the document. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = 0;
        try {
            count = (mDoc != null) ? mDoc.getPageCount() : 0;
        } catch (PDFNetException e) {
            // nothing to show
        }
        float margin = 8 * getResources().getDisplayMetrics().density;
        float width = getWidth() / (float) Math.max(count, 1);
        for (int i = 0; i < count; i++) {
            float left = i * width + margin;
            float right = (i + 1) * width - margin;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left, margin, right, getHeight() - margin, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GRAY);
            canvas.drawRect(left, margin, right, getHeight() - margin, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText("PDF page " + (i + 1) + " of " + count, (left + right) / 2, getHeight() / 2f, mPaint);
        }
    }

    /** Refuses a document that cannot be read as a PDF, e.g. one still encrypted. */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        if (!doc.initSecurityHandler()) {
            throw new PDFNetException("document cannot be read");
        }
        mDoc = doc;
        postInvalidate();
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    /** Every page is drawn whole: the view mode and the zoom change nothing. */
    public void setPageViewMode(PageViewMode mode) {
    }

    public void setZoom(double zoom) {
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPagePresentationMode = mode;
    }

    public PagePresentationMode getPagePresentationMode() {
        return mPagePresentationMode;
    }

    /** Keeps the document to the calling thread until docUnlock. cancelThreads is not used. */
    public void docLock(boolean cancelThreads) {
        mDocLock.lock();
    }

    public void docUnlock() {
        mDocLock.unlock();
    }
}
