/*
 * Opens the reader through each form of ReaderManager.loadReader: by edition id, by page ids, by
 * JSON, by edition object, and by edition object into the caller's own container. Each test checks
 * what the reader shows: page fragment types and PDF presentation modes, the current page, the
 * merged spread file, popups and overlays, the error card, and failures with their reasons. setUp
 * starts the SDK for every test. ReaderTestSupport opens the reader and reaches its page
 * fragments, and waitFor keeps the main looper running while documents load in the background.
 */
package com.sollario.reader_sdk.activity.reader;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.EDITION;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.EDITION_PAGE_3;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.POPUP;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.currentPage;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.open;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.pages;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.shownDoc;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.started;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.SdkTestEnvironment.Verdict;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfCoverFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfDPSPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfRearCoverFragment;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 8: an edition read in the reader, opened by each form of ReaderManager.loadReader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadEditionTest {

    /**
     * The test edition's page ids are this prefix with a page number appended, as with PAGE + 1
     * for the cover.
     */
    private static final String PAGE = "5a3d7c10-0000-4000-8000-00000e00100";
    /**
     * A second edition with one of its popups, used for the JSON, popup and container forms.
     */
    private static final String EDITION_B = "5a3d7c10-0000-4000-8000-00000e002000";
    private static final String POPUP_B = "5a3d7c10-0000-4000-8000-00000e002a01";

    private ReaderManager mReaderManager;

    @Before
    public void setUp() throws Exception {
        mReaderManager = SdkTestEnvironment.startSdk();
    }

    /** With spreads on (sample config): cover, a merged spread whose page 3 was decrypted, rear cover; next and previous. */
    @Test
    public void editionIdShowsCoverSpreadAndRearCover() throws Exception {
        ReaderContainerActivity reader = open(EDITION);

        assertEquals(EDITION, reader.mCurrentEdition.getEditionGuid());
        assertEquals("1", currentPage(reader));
        assertEquals(1, shownDoc(reader, PAGE + 1).getPageCount());
        // A spread's document is found under its two page ids joined by "{|}", and it holds two
        // pages where a single page holds one.
        assertEquals(2, shownDoc(reader, PAGE + 2 + "{|}" + PAGE + 3).getPageCount());
        // The cover uses FACING_COVER and the spread uses FACING, which is what spreads on gives.
        assertEquals(PDFViewCtrl.PagePresentationMode.FACING_COVER, viewer(pageOf(reader, PSPdfCoverFragment.class)).getPagePresentationMode());
        assertEquals(PDFViewCtrl.PagePresentationMode.FACING, viewer(pageOf(reader, PSPdfDPSPageFragment.class)).getPagePresentationMode());
        // The merged document saved beside the page files holds page 2 and the decrypted page 3.
        File[] merged = new File(app().getCacheDir(), "psreader/" + EDITION).listFiles((dir, name) -> name.contains("_"));
        assertEquals(1, merged.length);
        // Waited for because the file may still be being written. Readable text from page 3 on the
        // merged file's second page shows that the page was decrypted before the merge.
        waitFor(() -> pageText(merged[0], 1).contains("Council backs") && pageText(merged[0], 2).contains("Fish market"));
        // built from paths, a page file that is missing still takes its place in the spread
        File built = new File(app().getCacheDir(), "built.pdf");
        // The part of the merged name before "_" is taken as the left page's file in the same
        // folder. Even with "missing.pdf" as the right page, the result still has two pages.
        assertEquals(2, ((PSPdfDPSPageFragment) pageOf(reader, PSPdfDPSPageFragment.class)).makeDoublePage(new File(merged[0].getParentFile(), merged[0].getName().split("_")[0]).getPath(), "missing.pdf", built.getPath()).getPageCount());

        mReaderManager.getActionManager().notify(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        // Next goes from the cover "1" to the spread "2-3", and the second next goes to the rear
        // cover "4".
        waitFor(() -> "2-3".equals(currentPage(reader)));
        mReaderManager.getActionManager().notify(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        waitFor(() -> "4".equals(currentPage(reader)));
        assertEquals(1, shownDoc(reader, PAGE + 4).getPageCount());
        // The rear cover also uses FACING, not SINGLE.
        assertEquals(PDFViewCtrl.PagePresentationMode.FACING, viewer(pageOf(reader, PSPdfRearCoverFragment.class)).getPagePresentationMode());
        mReaderManager.getActionManager().notify(new Action(Action.ActionName.OPEN_PREVIOUS_PAGE, "test"));
        waitFor(() -> "2-3".equals(currentPage(reader)));

        // the spread is not the group of its left page alone, from either side, nor an empty group
        PageGroup spread = new PageGroup(reader.mCurrentEdition.getPages().get(1), reader.mCurrentEdition.getPages().get(2));
        PageGroup leftAlone = new PageGroup(reader.mCurrentEdition.getPages().get(1));
        assertFalse(spread.equals(leftAlone) || leftAlone.equals(spread) || leftAlone.equals(new PageGroup(null)));
        assertEquals(leftAlone, new PageGroup(reader.mCurrentEdition.getPages().get(1)));
    }

    /** Spreads off, by page id: the reader opens at that page; the encrypted page is decrypted into its single-page viewer. */
    @Test
    public void pageIdOpensSinglePagesAtThatPage() throws Exception {
        fetchEdition(EDITION);
        // Turning spreads off in the reader config before opening makes every page a
        // PSPdfPageFragment in SINGLE mode, pages 2 and 3 included, which would otherwise merge.
        mReaderManager.getConfigManager().getReader().getSettings().doublePageSpread = false;
        Verdict verdict = new Verdict();
        mReaderManager.loadReader(app(), Collections.singletonList(EDITION_PAGE_3), new ContentOptions(), verdict);
        ReaderContainerActivity reader = started(verdict);

        // The reader opens at the requested page 3, not at the cover.
        assertEquals("3", currentPage(reader));
        assertEquals(1, shownDoc(reader, EDITION_PAGE_3).getPageCount());
        assertEquals(1, shownDoc(reader, PAGE + 2).getPageCount());
        for (Fragment page : pages(reader)) {
            assertEquals(PSPdfPageFragment.class, page.getClass());
            assertEquals(PDFViewCtrl.PagePresentationMode.SINGLE, viewer(page).getPagePresentationMode());
        }
    }

    /** By JSON edition, then by a popup's id: the popup opens over its edition; killReader closes both readers. */
    @Test
    public void jsonEditionAndPopupIdThenKillReader() throws Exception {
        Verdict verdict = new Verdict();
        // The JSON needs an "id". In invalidEditionsFail, JSON without one fails with
        // PARSE_FAILED.
        mReaderManager.loadReader(app(), new JSONObject().put("id", EDITION_B).put("date", "2026-12-13"), verdict);
        ReaderContainerActivity json = started(verdict);
        assertEquals(EDITION_B, json.mCurrentEdition.getEditionGuid());

        Verdict popupVerdict = new Verdict();
        // Only the popup's id is given. The reader still opens on the popup's edition, with the
        // popup's action on top of the action stack.
        mReaderManager.loadReader(app(), Collections.singletonList(POPUP_B), new ContentOptions(), popupVerdict);
        ReaderContainerActivity popup = started(popupVerdict);
        assertEquals(EDITION_B, popup.mCurrentEdition.getEditionGuid());
        assertEquals(POPUP_B, popup.mActionStack.peek().getParams().get(Action.ActionParam.POPUP_ID));
        assertTrue(popup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PSPopupPageFragment));

        // Killing one reader must finish both activities; the idle runs whatever the kill posted
        // to the main looper before the check.
        mReaderManager.killReader(popup);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(json.isFinishing());
        assertTrue(popup.isFinishing());
    }

    /** By an edition without pages in the caller's own container (as the archive opens it): fetched, no activity started. */
    @Test
    public void editionIntoCallersContainer() throws Exception {
        // A reader activity built directly serves as the host, supplying its own
        // R.id.reader_container.
        ReaderContainerActivity host = Robolectric.buildActivity(ReaderContainerActivity.class).setup().get();
        // An edition carrying only its id and no pages, which loadReader must fetch itself.
        ReaderEdition edition = new ReaderEdition();
        edition.setId(EDITION_B);
        ContentOptions options = new ContentOptions();
        // layoutId names the host's container for the reader fragment, so no activity is started.
        options.layoutId = R.id.reader_container;
        Verdict verdict = new Verdict();
        mReaderManager.loadReader(host, host, edition, options, verdict);

        assertEquals(true, verdict.await());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The reader fragment is found by the loader's tag, and for this edition it is a
        // PSPopupsReader.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(PSReaderLoader.READER_FRAGMENT_TAG) instanceof PSPopupsReader);
        Fragment reader = host.getSupportFragmentManager().findFragmentByTag(PSReaderLoader.READER_FRAGMENT_TAG);
        assertEquals(1, shownDoc(reader, EDITION_B.replace("2000", "2001")).getPageCount());
    }

    /** Unknown edition, unknown page, JSON that is no edition: failed() with the reason, nothing opens. */
    @Test
    public void invalidEditionsFail() throws Exception {
        Verdict unknownEdition = new Verdict();
        // All three loads start before any await, so they run together and each verdict keeps its
        // own reason.
        mReaderManager.loadReader(app(), "00000000-0000-4000-8000-000000000000", unknownEdition);
        Verdict unknownPage = new Verdict();
        mReaderManager.loadReader(app(), Collections.singletonList("00000000-0000-4000-8000-000000000001"), new ContentOptions(), unknownPage);
        Verdict noEdition = new Verdict();
        mReaderManager.loadReader(app(), new JSONObject().put("name", "no id"), noEdition);

        assertEquals(ContentException.Reason.INVALID_EDITION, ((ContentException) unknownEdition.await()).getReason());
        assertEquals(ContentException.Reason.INVALID_PAGES, ((ContentException) unknownPage.await()).getReason());
        assertEquals(ContentException.Reason.PARSE_FAILED, ((ContentException) noEdition.await()).getReason());
        // None of the three started an activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The cover's overlay is a tappable region that opens its popup over the reader. */
    @Test
    public void overlayOpensItsPopup() throws Exception {
        ReaderContainerActivity reader = open(EDITION);
        shownDoc(reader, PAGE + 1);
        // Each overlay region is a child view of R.id.pdf_overlays; the cover has exactly one.
        ViewGroup overlays = pageOf(reader, PSPdfCoverFragment.class).getView().findViewById(R.id.pdf_overlays);
        waitFor(() -> overlays.getChildCount() == 1);

        overlays.getChildAt(0).performClick();
        // The tap pushes an action carrying the popup id, and once the looper idles, the reader
        // fragment is hidden under the popup.
        waitFor(() -> !reader.mActionStack.isEmpty());
        assertEquals(POPUP, reader.mActionStack.peek().getParams().get(Action.ActionParam.POPUP_ID));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(reader.mReaderFragment.isHidden());
    }

    /** A page that cannot be fetched shows the error card; its refresh loads the page once it can be. */
    @Test
    public void failedPageShowsErrorCardAndRefreshReloads() throws Exception {
        ReaderEdition edition = fetchEdition(EDITION);
        // A wrong saved key makes downloads of the page files fail, while the edition fetched
        // beforehand still opens.
        keyForDownloads("wrong-key");
        Verdict verdict = new Verdict();
        mReaderManager.loadReader(app(), edition, verdict);
        ReaderContainerActivity reader = started(verdict);
        View cover = pageOf(reader, PSPdfCoverFragment.class).getView();
        View errorCard = cover.findViewById(R.id.error_container);
        waitFor(() -> errorCard.getVisibility() == View.VISIBLE);
        // The failed cover never gave its viewer a document.
        assertNull(viewer(pageOf(reader, PSPdfCoverFragment.class)).getDoc());

        keyForDownloads(SdkTestEnvironment.apiKey());
        // With the right key back, the refresh button must load the cover's document and hide the
        // error card.
        cover.findViewById(R.id.reader_error_refreshbtn).performClick();
        assertEquals(1, shownDoc(reader, PAGE + 1).getPageCount());
        waitFor(() -> errorCard.getVisibility() == View.GONE);
    }

    private ReaderEdition fetchEdition(String guid) throws InterruptedException {
        PageCollection edition = SdkTestEnvironment.fetch(listener -> mReaderManager.getContentManager().getEdition(guid, listener));
        return (ReaderEdition) edition;
    }

    /** The saved key the SDK's downloads send. */
    private static void keyForDownloads(String key) {
        // commit writes the preference before returning, so the next download reads the new key.
        app().getSharedPreferences("system_preferences", Context.MODE_PRIVATE).edit().putString("app_apikey", key).commit();
    }

    private static Fragment pageOf(ReaderContainerActivity reader, Class<?> type) throws InterruptedException {
        AtomicReference<Fragment> found = new AtomicReference<>();
        waitFor(() -> {
            // Polls the reader's page fragments until one of the requested type exists, then
            // returns the first one found.
            pages(reader).stream().filter(type::isInstance).findFirst().ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }

    /** The text of a page of a PDF file; empty while the file is not (yet wholly) written. */
    private static String pageText(File pdf, int page) {
        // A file that is only partly written makes loading or extraction throw, which counts as no
        // text yet.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Start and end pages are 1-based and inclusive, so exactly one page is extracted.
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            return stripper.getText(document);
        } catch (Exception e) {
            return "";
        }
    }
}
