/*
 * Exercises the search screen in two ways. In the first, it is opened from a reader through a
 * custom-view action and the recorded intent; there, results are searched within the edition and
 * across all editions, and a tapped hit is routed back into the same reader. In the second, it is
 * opened with no intent and checked for the edition tab being refused and for the empty-term and
 * no-hit toasts. The helpers type a term and press the keyboard's search key. They then wait for
 * the progress bar to disappear and read each row's SearchResult from its view tag. An action
 * observer records error reasons so the encrypted-page check can confirm no decryption was
 * attempted.
 */
package com.sollario.psreadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.psreadersdk.activity.search.PSSearchActivity;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.activity.NavigationBarView;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 13: the search screen started from the reader finds a term in this edition and in all
 * editions; a tapped hit turns the reader to its page; without an edition only all editions are
 * searched; empty terms and terms without hits.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void searchFromTheReaderListsHitsAndATapTurnsTheReaderToThePage() throws Exception {
        SdkTestEnvironment.startSdk();
        // The first edition of the unfiltered server list is the one the reader opens and the one
        // in-edition hits must belong to.
        String edition = ScreenTestSupport.serverEditions(new ContentOptions()).get(0).getEditionGuid();
        ActivityController<ReaderContainerActivity> reader = ScreenTestSupport.startReader(SdkTestEnvironment.openReader(edition));
        // The CUSTOM_VIEW value "search" makes the reader start the search activity; Robolectric
        // records the intent without launching it.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test", Action.ActionParam.CUSTOM_VIEW, "search"));
        Intent start = shadowOf(reader.get()).getNextStartedActivity();
        reader.pause();
        PSSearchActivity search = Robolectric.buildActivity(PSSearchActivity.class, start).setup().get();

        // the hit on the encrypted page 3 shows its plain thumbnail, and no decryption is tried
        List<ContentException.Reason> errors = new CopyOnWriteArrayList<>();
        // The observer adds the reason of every THROWN_ERROR action to the list. The trailing &&
        // false makes it always return false, while add itself returns true, so the reason is
        // always recorded.
        ReaderManager.getInstance().getActionManager().addObserver(action -> action.getName() == Action.ActionName.THROWN_ERROR
                && errors.add(((ContentException) action.getParams().get(Action.ActionParam.EXCEPTION)).getReason()) && false);
        // The first hit for this term is required to come from an encrypted page.
        assertTrue(search(search, "pier").get(0).isEncrypted());
        ImageView thumbnail = ((RecyclerView) search.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.search_thumbnail);
        // A drawable wider than 32 px means the real thumbnail has loaded and not just the small
        // placeholder, so a decryption attempt would have happened by now.
        SdkTestEnvironment.waitFor(() -> thumbnail.getDrawable() != null && thumbnail.getDrawable().getIntrinsicWidth() > 32);
        assertFalse(errors.contains(ContentException.Reason.DECRYPTION_FAILED));

        List<SearchResult> inEdition = search(search, "harbour");
        // count reads the adapter, so it includes hits scrolled off screen, while the list
        // returned by search only holds laid-out rows.
        int inEditionCount = count(search);
        assertFalse(inEdition.isEmpty());
        for (SearchResult hit : inEdition) {
            // For these results getId holds the edition guid, which is why it is compared with the
            // edition's guid.
            assertEquals(edition, hit.getId());
        }
        // Tab 1 searches all editions. Selecting it reruns the search, and results waits for the
        // progress bar before reading rows.
        tabs(search).getTabAt(1).select();
        List<SearchResult> inAll = results(search);
        assertTrue(count(search) > inEditionCount);
        assertTrue(inAll.stream().anyMatch(hit -> !hit.getId().equals(edition)));

        // A hit beyond page 1 makes the turn observable, since a reader still on its first page
        // would otherwise pass.
        SearchResult hit = inAll.stream().filter(result -> result.getPageNum() > 1).findFirst().get();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows carry their SearchResult as the view tag, the same object results collected, so
            // identity comparison finds the hit's row. Only laid-out rows are checked.
            if (list.getChildAt(i).getTag() == hit) {
                list.getChildAt(i).performClick();
            }
        }
        // peekNextStartedActivity leaves the recorded intent in place, so it can still be taken
        // after the search activity finishes.
        SdkTestEnvironment.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        search.finish();
        // The started intent goes to the existing reader through onNewIntent rather than to a
        // second reader, which is why the reader itself must show the hit's page.
        reader.newIntent(shadowOf(search).getNextStartedActivity()).resume();
        PageGroup page = ScreenTestSupport.currentPage(reader.get());
        assertEquals(hit.getId(), page.getPage().getEditionGuid());
        assertTrue(page.isPageNum(hit.getPageNum()));
    }

    @Test
    public void withoutAnEditionOnlyAllEditionsAreSearchedAndEmptyOrMissedTermsShowNoHits() throws Exception {
        SdkTestEnvironment.startSdk();
        // Built without an intent, the search screen has no edition to search within.
        PSSearchActivity search = Robolectric.buildActivity(PSSearchActivity.class).setup().get();
        TabLayout tabs = tabs(search);
        // With no edition, the all-editions tab is selected from the start.
        assertEquals(1, tabs.getSelectedTabPosition());
        ((View) tabs.getTabAt(0).view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(search.getString(R.string.error_search_noEdition), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabs.getSelectedTabPosition());

        // The toast record is cleared so that the empty term can be shown to raise no toast at
        // all.
        ShadowToast.reset();
        assertTrue(search(search, "").isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(search(search, "no such word anywhere").isEmpty());
        // A term with no hits, unlike an empty term, does raise the "none" toast.
        assertEquals(search.getString(R.string.search_results_none), ShadowToast.getTextOfLatestToast());
    }

    /** The tabs under the header. */
    private static TabLayout tabs(PSSearchActivity search) {
        // The tab layout is located as the toolbar's second child, so this helper depends on the
        // toolbar's child order.
        return (TabLayout) ((ViewGroup) search.findViewById(R.id.ps_toolbar)).getChildAt(1);
    }

    /** Types the term in the header's search field and presses the keyboard's search key. */
    private static List<SearchResult> search(PSSearchActivity search, String term) throws Exception {
        TextView field = ((NavigationBarView) search.findViewById(R.id.ps_navigationBar)).getSearchTitle();
        field.setText(term);
        // onEditorAction with IME_ACTION_SEARCH stands in for pressing the keyboard's search key
        // after the text is set.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return results(search);
    }

    private static int count(PSSearchActivity search) {
        return ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** The results the list shows once the search is done. */
    private static List<SearchResult> results(PSSearchActivity search) throws Exception {
        RecyclerView list = search.findViewById(R.id.recyclerView);
        View progress = search.findViewById(R.id.ps_progressBar);
        // The progress bar going GONE marks the end of a search, and the layout check makes sure
        // the children reflect the new adapter contents.
        SdkTestEnvironment.waitFor(() -> progress.getVisibility() == View.GONE && !list.isLayoutRequested());
        List<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            results.add((SearchResult) list.getChildAt(i).getTag());
        }
        return results;
    }
}
