/*
 * Static helpers shared by the reader tests. They hold the ids of the sample content, launch
 * ReaderContainerActivity from intents built by SdkTestEnvironment, and find the page fragments
 * that have views among the reader fragment's children. They also wait until a page's viewer holds
 * a document, read the label of the page the pager shows and step the drawer's slide to its end.
 */
package com.sollario.reader_sdk.activity.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PdfPageFragment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the reader tests share: the sample editions, the reader activity the loader started, its
 * page fragments and what their viewers hold.
 */
final class ReaderTestSupport {

    /** Four pages; A1 has an overlay, A3 is encrypted. */
    static final String EDITION = "5a3d7c10-0000-4000-8000-00000e001000";
    static final String EDITION_PAGE_3 = "5a3d7c10-0000-4000-8000-00000e001003";
    static final String POPUP = "5a3d7c10-0000-4000-8000-00000e001a01";

    private ReaderTestSupport() {
    }

    /** Waits for loaded() and builds the reader activity the loader started. */
    static ReaderContainerActivity started(SdkTestEnvironment.Verdict verdict) throws Exception {
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist when it is returned.
        return Robolectric.buildActivity(ReaderContainerActivity.class, SdkTestEnvironment.readerIntent(verdict)).setup().get();
    }

    /** The reader activity ReaderManager.loadReader started for the edition id. */
    static ReaderContainerActivity open(String editionGuid) throws Exception {
        // Unlike started, the intent here comes from opening an edition by its id.
        return Robolectric.buildActivity(ReaderContainerActivity.class, SdkTestEnvironment.openReader(editionGuid)).setup().get();
    }

    static List<PdfPageFragment> pages(ReaderContainerActivity activity) {
        return pages(activity.mReaderFragment);
    }

    static List<PdfPageFragment> pages(Fragment reader) {
        List<PdfPageFragment> pages = new ArrayList<>();
        for (Fragment fragment : reader.getChildFragmentManager().getFragments()) {
            // Fragments whose view is gone are left out, so viewer() can always look up pdf_view
            // on what is returned.
            if (fragment instanceof PdfPageFragment && fragment.getView() != null) {
                pages.add((PdfPageFragment) fragment);
            }
        }
        return pages;
    }

    static PDFViewCtrl viewer(Fragment page) {
        return page.getView().findViewById(R.id.pdf_view);
    }

    /** The page fragment showing the content id ("id" or "left{|}right"), once its document is in its viewer. */
    static PDFDoc shownDoc(ReaderContainerActivity activity, String contentId) throws InterruptedException {
        return shownDoc(activity.mReaderFragment, contentId);
    }

    static PDFDoc shownDoc(Fragment reader, String contentId) throws InterruptedException {
        AtomicReference<PDFDoc> doc = new AtomicReference<>();
        SdkTestEnvironment.waitFor(() -> {
            for (PdfPageFragment page : pages(reader)) {
                // A match counts only once its viewer holds a non-null document; if several pages
                // match, the last one wins.
                if (contentId.equals(page.getArguments().getString("arg_contentId"))) {
                    doc.set(viewer(page).getDoc());
                }
            }
            return doc.get() != null;
        });
        return doc.get();
    }

    /** The page numbers shown, e.g. "1" or "2-3". */
    static String currentPage(ReaderContainerActivity activity) {
        ViewPager pager = activity.mReaderFragment.getView().findViewById(R.id.reader_pager);
        // Asks the reader for the label of the pager's current position, e.g. "2-3" when that
        // position holds a spread.
        return activity.mReaderFragment.getPageNumberString(pager.getCurrentItem());
    }

    /** Runs the drawer's slide to its end (Robolectric draws no frames that would step it). */
    static void settleDrawer(ReaderContainerActivity activity) {
        // Sixty steps of 20 ms give 1.2 s of looper time, and computeScroll moves the drawer's
        // scroller forward after each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.mMenuDrawer.computeScroll();
        }
    }
}
