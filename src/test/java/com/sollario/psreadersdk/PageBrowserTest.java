/*
 * Drives the page browser end to end under Robolectric. The SDK is started, a reader is opened on
 * the first server edition, and a TOGGLE_PAGEBROWSER action makes the reader start the browser for
 * a result. The recorded request intent is then used to build the browser by hand. Its carousel
 * and section tabs are checked against the ReaderEdition carried in the reader's intent. A tapped
 * thumbnail must finish the browser with RESULT_OK and a page number, and delivering that result
 * to the resumed reader must turn it. A second browser, given the sections in reverse, must still
 * keep its tabs in page order.
 */
package com.sollario.psreadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 14: the page browser opened from the reader shows a thumbnail per page and a tab per section;
 * a tab scrolls to its section and stays selected; a tapped page goes back to the reader, which
 * turns to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBrowserTest {

    @Test
    public void openedFromTheReaderItShowsPagesAndSectionsAndTheTappedPageTurnsTheReader() throws Exception {
        SdkTestEnvironment.startSdk();
        // The edition read back from this intent on the next line is the same one the browser is
        // expected to mirror, so page and section counts come from it rather than from the server.
        Intent readerStart = SdkTestEnvironment.openReader(ScreenTestSupport.serverEditions(new ContentOptions()).get(0).getEditionGuid());
        ReaderEdition edition = readerStart.getParcelableExtra(PSPopupsReader.ARG_EDITION);
        ActivityController<ReaderContainerActivity> reader = ScreenTestSupport.startReader(readerStart);
        // The reader answers the action by starting the browser for a result; Robolectric records
        // that start instead of launching anything, and the next line collects it.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.TOGGLE_PAGEBROWSER, "test"));
        ShadowActivity.IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
        // The reader stays paused while the browser is in front and is resumed only after the
        // result has been delivered to it.
        reader.pause();
        PSPageBrowserActivity browser = Robolectric.buildActivity(PSPageBrowserActivity.class, request.intent).setup().get();

        RecyclerView carousel = browser.findViewById(R.id.pagebrowser_imageCarousel);
        TabLayout tabs = browser.findViewById(R.id.pagebrowser_sections);
        // Thumbnails fill in asynchronously, so the test waits for items and a finished layout
        // before it reads counts and visible positions.
        SdkTestEnvironment.waitFor(() -> carousel.getAdapter().getItemCount() > 0 && !carousel.isLayoutRequested());
        assertEquals(edition.getPages().size(), carousel.getAdapter().getItemCount());
        List<String> sections = new ArrayList<>();
        List<String> tabTexts = new ArrayList<>();
        for (ReaderSection section : edition.getSections()) {
            sections.add(section.name);
        }
        // String.valueOf makes each CharSequence a String, so the tab list can be compared with
        // equals against the section names.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTexts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(sections, tabTexts);

        // The last tab index is also used as a section index, which relies on the assertion above
        // proving that tabs and sections match in order and length.
        int lastTab = tabs.getTabCount() - 1;
        ReaderSection last = edition.getSections().get(lastTab);
        tabs.getTabAt(lastTab).select();
        SdkTestEnvironment.waitFor(() -> !carousel.isLayoutRequested());
        LinearLayoutManager layout = (LinearLayoutManager) carousel.getLayoutManager();
        // startPage is 1-based and adapter positions are 0-based, so a section starting at page 5
        // is position 4. That position only has to be somewhere in the visible range.
        assertTrue(layout.findFirstVisibleItemPosition() <= last.startPage - 1 && last.startPage - 1 <= layout.findLastVisibleItemPosition());
        assertEquals(lastTab, tabs.getSelectedTabPosition());

        // The visibility check above guarantees a laid-out view at this position, so
        // findViewByPosition does not return null here.
        layout.findViewByPosition(last.startPage - 1).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The extra carries the 1-based page number, not the adapter position. The default 0 can
        // never equal a start page of 1 or more.
        assertEquals(last.startPage, shadowOf(browser).getResultIntent().getIntExtra("pageBrowserSelectedPage", 0));
        // Robolectric does not pass results between activities by itself, so the browser's result
        // intent is handed to the reader together with the original request intent.
        shadowOf(reader.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        reader.resume();
        // currentPage polls until the reader fragment shows a page, so the turn may complete after
        // resume.
        assertTrue(ScreenTestSupport.currentPage(reader.get()).isPageNum(last.startPage));

        // sections handed over out of page order: the tabs stay in page order and each scrolls to its own section
        ArrayList<ReaderSection> reversed = new ArrayList<>(edition.getSections());
        Collections.reverse(reversed);
        // A copy of the request intent keeps every other extra and replaces only
        // pageBrowserSections with the reversed list.
        PSPageBrowserActivity other = Robolectric.buildActivity(PSPageBrowserActivity.class, new Intent(request.intent).putParcelableArrayListExtra("pageBrowserSections", reversed)).setup().get();
        RecyclerView otherCarousel = other.findViewById(R.id.pagebrowser_imageCarousel);
        TabLayout otherTabs = other.findViewById(R.id.pagebrowser_sections);
        SdkTestEnvironment.waitFor(() -> otherCarousel.getAdapter().getItemCount() > 0 && !otherCarousel.isLayoutRequested());
        // Tabs are selected from last to first, so each selection has to move the carousel away
        // from where the previous one left it.
        for (int i = lastTab; i >= 0; i--) {
            otherTabs.getTabAt(i).select();
            SdkTestEnvironment.waitFor(() -> !otherCarousel.isLayoutRequested());
            LinearLayoutManager otherLayout = (LinearLayoutManager) otherCarousel.getLayoutManager();
            // Expected names and start pages come from the edition's own order. A browser that
            // kept the reversed order would therefore fail both the text check and the scroll
            // check.
            int start = edition.getSections().get(i).startPage - 1;
            assertEquals(edition.getSections().get(i).name, String.valueOf(otherTabs.getTabAt(i).getText()));
            assertTrue(otherLayout.findFirstVisibleItemPosition() <= start && start <= otherLayout.findLastVisibleItemPosition());
        }
    }
}
