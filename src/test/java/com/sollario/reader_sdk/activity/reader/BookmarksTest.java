/*
 * Exercises bookmarks and saved pages against a reader that every test opens on the test edition.
 * They are made in three ways: through actions notified to the action manager, through the
 * bookmarks list fragment and its rows, and directly through the bookmark manager. setUp starts
 * the SDK, records the name of every notified action in mActions, and opens the reader. Tests then
 * wait on those recorded names, on toasts, on the rows of the list's RecyclerView and on the
 * folder each page file lives in. Manager calls are made blocking with SdkTestEnvironment.fetch
 * and waitFor, so every assertion sees their finished effect.
 */
package com.sollario.reader_sdk.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PopupWebViewFragment;
import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Job 10: bookmarks and saved pages, from the reader's actions and list and through the bookmark
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * An edition other than the one the reader opens; bookmarks in it must be listed apart from
     * those of the reader's edition.
     */
    private static final String EDITION_2 = "5a3d7c10-0000-4000-8000-00000e002000";
    /**
     * A popup that the manager lists under EDITION_2, as the per-edition query in the manager test
     * asserts.
     */
    private static final String POPUP_2 = "5a3d7c10-0000-4000-8000-00000e002a01";

    private ReaderManager mSdk;
    private ReaderContainerActivity mReader;
    /**
     * Written by the action observer while waitFor reads it on the test thread, hence a
     * copy-on-write list. It keeps duplicates so that counts of one action can be awaited.
     */
    private final List<Action.ActionName> mActions = new CopyOnWriteArrayList<>();

    @Before
    public void openReader() throws Exception {
        mSdk = SdkTestEnvironment.startSdk();
        // Registered before the reader opens, so that actions raised by the reader itself, such as
        // BOOKMARK_ADDED, are recorded from the start.
        mSdk.getActionManager().addObserver(action -> mActions.add(action.getName()));
        mReader = ReaderTestSupport.open(ReaderTestSupport.EDITION);
    }

    private void send(Action.ActionName name) {
        // Notifies every observer of the action manager, the reader and the mActions recorder
        // included.
        mSdk.getActionManager().notify(new Action(name, "test"));
    }

    private void awaitActions(Action.ActionName name, int count) throws InterruptedException {
        // At least count, not exactly: every earlier matching action in the same test counts too,
        // so two adds are awaited with count 2.
        SdkTestEnvironment.waitFor(() -> Collections.frequency(mActions, name) >= count);
    }

    /** Runs a bookmark manager call and waits for its completion listener. */
    private static void mark(Consumer<IContentManager.IContentListener<IContent>> call) throws InterruptedException {
        // fetch fails the test on a ContentException, so a bookmark call that fails stops the test
        // here.
        SdkTestEnvironment.fetch(call);
    }

    /** The ids a bookmark query delivers, sorted. */
    private static List<String> ids(Consumer<IContentManager.IContentListListener<List<? extends BaseReaderPage>>> query) throws InterruptedException {
        AtomicReference<List<String>> ids = new AtomicReference<>();
        // failed is left empty, so a failing query leaves ids null and waitFor runs until its time
        // limit fails the test.
        query.accept(new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
            @Override
            public void deliverContent(List<? extends BaseReaderPage> pages) {
                List<String> list = new ArrayList<>();
                for (BaseReaderPage page : pages) {
                    list.add(page.getId());
                }
                // Sorted so the assertions can compare against a fixed order, whatever order the
                // manager delivers.
                Collections.sort(list);
                ids.set(list);
            }

            @Override
            public void failed(ContentException exception) {
            }
        });
        SdkTestEnvironment.waitFor(() -> ids.get() != null);
        return ids.get();
    }

    private BaseReaderPage popup(String popupId) throws InterruptedException {
        ContentOptions options = new ContentOptions();
        // The popup is looked up by page type and id alone; no edition guid is passed.
        options.pageType = "popup";
        options.pageId = popupId;
        return SdkTestEnvironment.fetch(listener -> mSdk.getContentManager().getPageFromDb(null, options, listener));
    }

    private PSBookmarksFragment openList() throws InterruptedException {
        // The CUSTOM_VIEW parameter "bookmarks" makes the reader show its bookmarks list. The list
        // is then taken from the activity's fragments once it is visible.
        mSdk.getActionManager().notify(new Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test", Action.ActionParam.CUSTOM_VIEW, "bookmarks"));
        AtomicReference<PSBookmarksFragment> list = new AtomicReference<>();
        SdkTestEnvironment.waitFor(() -> {
            for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
                // isVisible, not mere presence, so a fragment that is added but hidden or detached
                // is not taken.
                if (fragment instanceof PSBookmarksFragment && fragment.isVisible()) {
                    list.set((PSBookmarksFragment) fragment);
                }
            }
            return list.get() != null;
        });
        return list.get();
    }

    private static RecyclerView recycler(PSBookmarksFragment list) {
        return list.getView().findViewById(R.id.recyclerView);
    }

    /** The titles of the rows shown, sorted. */
    private static List<String> rows(PSBookmarksFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler(list).getChildCount(); i++) {
            // Only rows currently laid out as children of the RecyclerView are read; a row's title
            // is the text of its R.id.textView.
            titles.add(((TextView) recycler(list).getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        Collections.sort(titles);
        return titles;
    }

    private static View row(PSBookmarksFragment list, String title) {
        for (int i = 0; i < recycler(list).getChildCount(); i++) {
            View row = recycler(list).getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.textView)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test and names the title it looked for.
        throw new AssertionError("no row " + title);
    }

    /** The popup shows its article, so its page load is done and cannot store the page again later. */
    private boolean popupShown(String popupId) {
        for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
            // The popup fragment is matched by the content id in its arguments. Its article counts
            // as shown once the shadow of its web view has recorded HTML given through
            // loadDataWithBaseURL.
            if (fragment instanceof PSPopupPageFragment && popupId.equals(fragment.getArguments().getString("arg_contentId"))) {
                Fragment web = fragment.getChildFragmentManager().findFragmentById(R.id.webViewContainer);
                return web instanceof PopupWebViewFragment && ((PopupWebViewFragment) web).getWebView() != null
                        && shadowOf(((PopupWebViewFragment) web).getWebView()).getLastLoadDataWithBaseURL() != null;
            }
        }
        return false;
    }

    @Test
    public void bookmarksMadeInTheReaderShowInItsListAndOpenTheirPage() throws Exception {
        // Bookmarks page 1 and page 4 from the reader. The list must show both rows, show them
        // again after its view is rebuilt, and a tap on a row must return to that page with the
        // list gone.
        List<BaseReaderPage> pages = mReader.mCurrentEdition.getPages();
        ReaderTestSupport.shownDoc(mReader, pages.get(0).getId());
        send(Action.ActionName.ADD_BOOKMARK);
        // The added-bookmark toast confirms the first bookmark before the reader moves on to
        // another page.
        SdkTestEnvironment.waitFor(() -> mReader.getString(R.string.bookmarksManager_addedBookmark).equals(ShadowToast.getTextOfLatestToast()));
        // goToPage(4) is checked against pages.get(3) and later against current page "1" for row
        // "A1", so its numbers count from 1.
        mReader.mReaderFragment.goToPage(4);
        ReaderTestSupport.shownDoc(mReader, pages.get(3).getId());
        send(Action.ActionName.ADD_BOOKMARK);
        // Two BOOKMARK_ADDED actions in all means that both adds have finished, the first
        // included.
        awaitActions(Action.ActionName.BOOKMARK_ADDED, 2);

        PSBookmarksFragment list = openList();
        // The list fills asynchronously, so its rows are awaited rather than read at once.
        SdkTestEnvironment.waitFor(() -> rows(list).equals(Arrays.asList("A1", "A4")));
        // noneAvailable is the empty-state view, and it stays hidden while rows exist.
        assertEquals(View.GONE, list.getView().findViewById(R.id.noneAvailable).getVisibility());
        // a rebuilt view of the list (detached and attached, as a back stack does) lists them again
        mReader.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        mReader.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        SdkTestEnvironment.waitFor(() -> rows(list).equals(Arrays.asList("A1", "A4")));

        // The tap must take the reader to page "1" and remove the list fragment, with nothing left
        // on the action stack, so the reader fragment is shown again.
        row(list, "A1").performClick();
        SdkTestEnvironment.waitFor(() -> "1".equals(ReaderTestSupport.currentPage(mReader)) && !list.isAdded());
        assertTrue(mReader.mActionStack.isEmpty());
        assertFalse(mReader.mReaderFragment.isHidden());
    }

    @Test
    public void longPressSelectsAndTheSelectionThenAllAreDeleted() throws Exception {
        ReaderEdition edition = mReader.mCurrentEdition;
        // Two pages of the edition and one popup are bookmarked directly through the manager, so
        // the list opens with three rows.
        mark(listener -> mSdk.getBookmarkManager().addBookmark(edition.getPages().get(0), edition, true, listener));
        mark(listener -> mSdk.getBookmarkManager().addBookmark(edition.getPages().get(3), edition, true, listener));
        BaseReaderPage popup = popup(ReaderTestSupport.POPUP);
        mark(listener -> mSdk.getBookmarkManager().toggleBookmark(popup, null, true, listener));
        PSBookmarksFragment list = openList();
        SdkTestEnvironment.waitFor(() -> rows(list).equals(Arrays.asList("A1", "A4", "Bridge story")));

        assertTrue(row(list, "A4").performLongClick());
        row(list, "A1").performClick();
        // Both rows take the selection background, so the long press started editing and the later
        // tap added A1 to the selection instead of opening its page.
        SdkTestEnvironment.waitFor(() -> ((ColorDrawable) row(list, "A4").getBackground()).getColor() == Color.parseColor("#FFE082")
                && ((ColorDrawable) row(list, "A1").getBackground()).getColor() == Color.parseColor("#FFE082"));
        assertTrue("taps select while editing", list.isVisible());

        // ACT_ON_SELECTION with tab 0 removes the selected bookmarks, and only the popup's row
        // remains.
        mSdk.getActionManager().notify(new Action(Action.ActionName.ACT_ON_SELECTION, "test", Action.ActionParam.TAB_NUM, 0));
        SdkTestEnvironment.waitFor(() -> rows(list).equals(Collections.singletonList("Bridge story")));
        // Opening the remaining popup and waiting for its article means its page load is over
        // before all bookmarks are removed.
        row(list, "Bridge story").performClick();
        SdkTestEnvironment.waitFor(() -> popupShown(ReaderTestSupport.POPUP));

        // Back closes the popup. REMOVE_ALL_BOOKMARKS must then empty the list, show its empty
        // state and leave the manager with no bookmarks.
        mReader.onBackPressed();
        send(Action.ActionName.REMOVE_ALL_BOOKMARKS);
        SdkTestEnvironment.waitFor(() -> rows(list).isEmpty() && list.getView().findViewById(R.id.noneAvailable).getVisibility() == View.VISIBLE);
        assertEquals(Collections.emptyList(), ids(listener -> mSdk.getBookmarkManager().getAllBookmarks(listener)));
    }

    @Test
    public void managerMovesBookmarkedAndSavedPagesAndListsAllOrPerEdition() throws Exception {
        // The fourth argument chooses between a bookmark (true, isBookmarked) and a saved page
        // only (false, isDownloaded). Either way the file moves from the cache folder to the saved
        // folder, and removing the bookmark moves it back.
        IBookmarkManager bookmarks = mSdk.getBookmarkManager();
        ReaderEdition edition = mReader.mCurrentEdition;
        BaseReaderPage page = edition.getPages().get(0);
        ReaderTestSupport.shownDoc(mReader, page.getId());
        // Both folders end in a slash, the form getContentDir returns.
        String saved = mReader.getFilesDir() + "/psreader/saved/" + ReaderTestSupport.EDITION + "/";
        String cached = mReader.getCacheDir() + "/psreader/" + ReaderTestSupport.EDITION + "/";

        mark(listener -> bookmarks.addBookmark(page, null, true, listener));
        assertTrue(page.isBookmarked());
        assertEquals(saved, page.getContentDir());
        assertTrue(new File(page.getFullPath()).exists());

        // Fetched first so that EDITION_2 is known to the content manager before its popup is read
        // from the database.
        SdkTestEnvironment.<PageCollection>fetch(listener -> mSdk.getContentManager().getEdition(EDITION_2, listener));
        BaseReaderPage popup2 = popup(POPUP_2);
        mark(listener -> bookmarks.toggleBookmark(popup2, null, true, listener));
        // The all-bookmarks query spans editions; the queries by edition object and by edition
        // guid split them apart.
        assertEquals(Arrays.asList(page.getId(), POPUP_2), ids(bookmarks::getAllBookmarks));
        assertEquals(Collections.singletonList(page.getId()), ids(listener -> bookmarks.getBookmarksForEdition(edition, listener)));
        assertEquals(Collections.singletonList(POPUP_2), ids(listener -> bookmarks.getBookmarksForEditionGuid(EDITION_2, listener)));

        // A page stored again by its page fragment, from its copy made before the bookmark, keeps it.
        ContentOptions options = new ContentOptions();
        options.pageType = "normal";
        options.pageId = edition.getPages().get(3).getId();
        // This copy of page 4 is read before page 4 is bookmarked. Inserting it again afterwards
        // must not clear the bookmark.
        BaseReaderPage before = SdkTestEnvironment.fetch(listener -> mSdk.getContentManager().getPageFromDb(ReaderTestSupport.EDITION, options, listener));
        mark(listener -> bookmarks.addBookmark(edition.getPages().get(3), edition, true, listener));
        SdkTestEnvironment.<BaseReaderPage>fetch(listener -> mSdk.getContentManager().insertPage(before, listener));
        // contains rather than equals, because page 1 is still bookmarked in this edition as well.
        assertTrue(ids(listener -> bookmarks.getBookmarksForEdition(edition, listener)).contains(options.pageId));

        // Toggling a page that is already bookmarked removes the bookmark and moves its file back
        // to the cache folder, where the file still exists.
        mark(listener -> bookmarks.toggleBookmark(page, null, true, listener));
        assertFalse(page.isBookmarked());
        assertEquals(cached, page.getContentDir());
        assertTrue(new File(page.getFullPath()).exists());

        // false saves the page without bookmarking it, which sets isDownloaded and puts the file
        // back under the saved folder.
        mark(listener -> bookmarks.addBookmark(page, null, false, listener));
        assertTrue(page.isDownloaded());
        assertEquals(saved, page.getContentDir());
        assertTrue(new File(page.getFullPath()).exists());

        List<IContent> removed = Arrays.asList(popup2, edition.getPages().get(3));
        AtomicReference<List<IContent>> done = new AtomicReference<>();
        // Removes a popup of another edition and page 4 in one call. Page 1 is now only saved, not
        // bookmarked, so afterwards no bookmarks remain at all.
        bookmarks.removeBookmarks(removed, null, true, new IContentManager.IContentListListener<List<IContent>>() {
            @Override
            public void deliverContent(List<IContent> content) {
                done.set(content);
            }

            @Override
            public void failed(ContentException exception) {
            }
        });
        SdkTestEnvironment.waitFor(() -> done.get() != null);
        assertEquals(Collections.emptyList(), ids(bookmarks::getAllBookmarks));
    }

    @Test
    public void savedPageOfAReadEditionOutlivesAClearedCacheAndADownloadedEditionsPageStaysInItsFolder() throws Exception {
        ReaderEdition edition = mReader.mCurrentEdition;
        // The reader opened the edition without downloading it, so its pages live in the cache
        // until saved.
        assertFalse("read, not downloaded", edition.isDownloaded());
        BaseReaderPage page = edition.getPages().get(0);
        ReaderTestSupport.shownDoc(mReader, page.getId());
        // Saving (false) a page of an edition that is only read moves the page out of the cache
        // into the saved folder.
        mark(listener -> mSdk.getBookmarkManager().addBookmark(page, edition, false, listener));
        String saved = mReader.getFilesDir() + "/psreader/saved/" + ReaderTestSupport.EDITION + "/";
        assertEquals(saved, page.getContentDir());

        // the system clears the app's cache; the SDK starts again
        FileUtils.cleanDirectory(mReader.getCacheDir());
        // startSdk resets and initialises the SDK again, so the page below is read anew from the
        // database and not from the open reader.
        mSdk = SdkTestEnvironment.startSdk();
        ContentOptions options = new ContentOptions();
        options.pageType = "normal";
        options.pageId = page.getId();
        BaseReaderPage stored = SdkTestEnvironment.fetch(listener -> mSdk.getContentManager().getPageFromDb(ReaderTestSupport.EDITION, options, listener));
        assertEquals(saved, stored.getContentDir());
        // Reads the file as ISO-8859-1 so that each byte maps to one char and the PDF header can
        // be compared.
        assertTrue(FileUtils.readFileToString(new File(stored.getFullPath()), "ISO-8859-1").startsWith("%PDF"));

        // A downloaded edition keeps its pages in its edition folder, and bookmarking one of them
        // must leave the page there instead of moving it to the saved folder.
        SdkTestEnvironment.downloadEdition(EDITION_2);
        ReaderEdition downloaded = (ReaderEdition) SdkTestEnvironment.<PageCollection>fetch(listener -> mSdk.getContentManager().getEdition(EDITION_2, listener));
        assertTrue(downloaded.isDownloaded());
        BaseReaderPage bookmarked = downloaded.getPages().get(0);
        mark(listener -> mSdk.getBookmarkManager().addBookmark(bookmarked, downloaded, true, listener));
        assertEquals(mSdk.getPathManager().getEditionDir(EDITION_2, true), bookmarked.getContentDir());
        assertTrue(new File(bookmarked.getFullPath()).exists());
    }
}
