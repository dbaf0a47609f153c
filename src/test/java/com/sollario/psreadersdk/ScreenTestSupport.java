/*
 * Blocking helpers shared by the screen tests, so callers only ever see finished state.
 * serverEditions turns the listener-based publication fetch into a plain return value. startReader
 * builds the reader activity and then waits through currentPage until its fragment shows a page.
 * currentPage keeps polling the reader fragment, treating runtime exceptions as not ready.
 * findText searches a view tree depth first and skips anything not visible.
 */
package com.sollario.psreadersdk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the screen tests share: the publication's editions on the server, the reader started with
 * an intent, the reader's current page, views found by their text.
 */
final class ScreenTestSupport {

    /**
     * The class has only static helpers, and the private constructor keeps it from being
     * instantiated.
     */
    private ScreenTestSupport() {
    }

    /** The server's editions of the publication, newest first (all, or those of options.date's month). */
    static List<ReaderEdition> serverEditions(ContentOptions options) throws Exception {
        // SdkTestEnvironment.fetch hands the lambda a listener and returns whatever publication
        // that listener receives.
        ReaderPublication publication = SdkTestEnvironment.fetch(listener -> ReaderManager.getInstance().getContentManager().getPublication(options, listener));
        return publication.getEditions();
    }

    /** The reader activity started with the intent, its pages in place. */
    static ActivityController<ReaderContainerActivity> startReader(Intent intent) throws Exception {
        ActivityController<ReaderContainerActivity> reader = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup();
        // The returned page is discarded; the call only blocks until the reader fragment shows a
        // page.
        currentPage(reader.get());
        return reader;
    }

    /** The page (group) the activity's reader fragment shows, once it shows one. */
    static PageGroup currentPage(FragmentActivity activity) throws Exception {
        AtomicReference<PageGroup> page = new AtomicReference<>();
        SdkTestEnvironment.waitFor(() -> {
            try {
                // Until the fragment is attached, findFragmentByTag gives null and getCurrentPage
                // throws. That runtime exception counts as not ready, as would a fragment of
                // another type.
                page.set(((PSPopupsReader) activity.getSupportFragmentManager().findFragmentByTag(PSReaderLoader.READER_FRAGMENT_TAG)).getCurrentPage());
            } catch (RuntimeException notYet) {
                return false;
            }
            // A fragment that exists but shows no page yet also keeps waitFor polling.
            return page.get() != null;
        });
        return page.get();
    }

    /** The first shown TextView with that text under root, or null. */
    static TextView findText(View root, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree, so hidden children are
        // never matched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // String with the same characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // The loop condition also acts as the type check: for a non-ViewGroup it stops before any
        // cast. Children are searched in order, so the first depth-first match is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
