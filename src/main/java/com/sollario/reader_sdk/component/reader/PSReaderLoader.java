/*
 * Every entry point ends in open or fail. loadEdition with an edition object opens it directly
 * when it already has pages. The id form of loadEdition and loadJson go through fetchEdition.
 * loadPageIds looks the pages up in the database, copies the first one's number, type and id into
 * options, and then fetches its edition. open always runs on the UI thread through PSThreadManager
 * and either replaces the fragment in options.layoutId or starts the reader activity. fail reports
 * each error to ReaderManager before telling the listener, and a null listener is allowed on every
 * path.
 */
package com.sollario.reader_sdk.component.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.content.EditionParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import org.json.JSONObject;

import java.util.List;

/**
 * Opens an edition in the reader: as a fragment in options.layoutId when the caller hands over an
 * activity or fragment manager with that container, otherwise in the reader activity that
 * PSClassManager names. An edition without pages is fetched first. The listener hears loaded()
 * once the reader is opened, failed() when the edition cannot be had.
 */
public class PSReaderLoader {

    /**
     * Source name given to every ContentException raised here.
     */
    private static final String TAG = "PS_" + PSReaderLoader.class.getSimpleName();

    /**
     * Tag under which open adds the reader fragment to the fragment manager.
     */
    public static final String READER_FRAGMENT_TAG = "arg_reader_fragment";

    /**
     * currentActivity and fragmentManager may both be null; in open they only decide between
     * fragment and activity.
     */
    public void loadEdition(Context context, AppCompatActivity currentActivity, FragmentManager fragmentManager, ReaderEdition edition, ContentOptions options, ReaderLoadListener listener) {
        try {
            // An edition from a publication's list has no pages, so it is fetched anew by its
            // guid, and the same arguments pass through.
            if (edition.getPages() == null || edition.getPages().isEmpty()) {
                fetchEdition(context, currentActivity, fragmentManager, edition.getEditionGuid(), options, listener);
            } else {
                open(context, currentActivity, fragmentManager, edition, options, listener);
            }
        } catch (Exception e) {
            // Any exception, a null edition included, is reported and passed to failed instead of
            // being thrown to the caller.
            fail(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * With no activity or fragment manager, open always starts the reader activity for this path.
     */
    public void loadEdition(Context context, String editionId, ContentOptions options, ReaderLoadListener listener) {
        fetchEdition(context, null, null, editionId, options, listener);
    }

    /**
     * The JSON is an edition as the server gives it; the edition is fetched by its id.
     */
    public void loadJson(Context context, JSONObject jEdition, ContentOptions options, ReaderLoadListener listener) {
        try {
            // The JSON is parsed only to get the guid. Any pages it holds are discarded, and the
            // edition is fetched again through the id form.
            Object edition = ReaderManager.getInstance().getParserManager().parse(new EditionParser(), jEdition.toString(), null);
            if (edition instanceof ReaderEdition) {
                loadEdition(context, ((ReaderEdition) edition).getEditionGuid(), options, listener);
            } else {
                fail(listener, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
            }
        } catch (Exception e) {
            fail(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Opens the edition of the first of the stored pages at that page; a popup page also opens
     * as a popup over it.
     */
    public void loadPageIds(final Context context, List<String> pageIds, final ContentOptions options, final ReaderLoadListener listener) {
        try {
            // The database lookup answers through the listener, so every outcome from here on is
            // handled in the callbacks.
            ReaderManager.getInstance().getContentManager().getPageListFromDb(pageIds, options, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(List<? extends BaseReaderPage> pages) {
                    // A null or empty list fails with INVALID_PAGES. Only the first page is used,
                    // and the remaining ids have no effect.
                    if (pages == null || pages.isEmpty()) {
                        fail(listener, new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                        return;
                    }
                    BaseReaderPage page = pages.get(0);
                    // The caller's options object is changed in place, and these fields travel
                    // with it into the reader that open creates.
                    options.pageNum = page.getPageNum();
                    options.pageType = page.getPageType();
                    options.pageId = page.getId();
                    // Goes through the id form, so this path always opens the reader activity,
                    // never a fragment.
                    loadEdition(context, page.getEditionGuid(), options, listener);
                }

                @Override
                public void failed(ContentException exception) {
                    fail(listener, exception);
                }
            });
        } catch (Exception e) {
            fail(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * open passes a null pageCallback here.
     */
    public PSPopupsReader getReaderFragment(ReaderEdition edition, ContentOptions options, PageCallback pageCallback) {
        return PSPopupsReader.newInstance(edition, options, pageCallback);
    }

    private void fetchEdition(final Context context, final AppCompatActivity currentActivity, final FragmentManager fragmentManager, String editionId, final ContentOptions options, final ReaderLoadListener listener) {
        try {
            // open posts to the UI thread itself, so it does not matter which thread delivers
            // these callbacks.
            ReaderManager.getInstance().getContentManager().getEdition(editionId, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection content) {
                    // A result that isn't a ReaderEdition, or one without pages, fails with
                    // INVALID_EDITION.
                    if (content instanceof ReaderEdition && ((ReaderEdition) content).getPages() != null && !((ReaderEdition) content).getPages().isEmpty()) {
                        open(context, currentActivity, fragmentManager, (ReaderEdition) content, options, listener);
                    } else {
                        fail(listener, new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    fail(listener, exception);
                }
            });
        } catch (Exception e) {
            fail(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    private void open(final Context context, final AppCompatActivity currentActivity, final FragmentManager fragmentManager, final ReaderEdition edition, final ContentOptions options, final ReaderLoadListener listener) {
        // Exceptions inside the runnable are caught here, because the callers' own try blocks have
        // already returned by the time it runs.
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
                ReaderManager readerManager = ReaderManager.getInstance();
                // Fragment mode needs both a container id and a route to a fragment manager; a
                // given fragmentManager wins over the activity's own.
                if (options.layoutId != 0 && (fragmentManager != null || currentActivity != null)) {
                    FragmentManager manager = fragmentManager != null ? fragmentManager : currentActivity.getSupportFragmentManager();
                    // addToBackStack lets Back pop the reader and restore the fragment it
                    // replaced.
                    manager.beginTransaction()
                            .replace(options.layoutId, getReaderFragment(edition, options, null), READER_FRAGMENT_TAG)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // Falls back to the application context when none was given.
                    Context starter = context != null ? context : readerManager.getApplicationContext();
                    Intent intent = new Intent(starter, readerManager.getClassManager().getReaderActivity());
                    // The cast picks the Parcelable overload of putExtra.
                    intent.putExtra(PSPopupsReader.ARG_EDITION, (Parcelable) edition);
                    intent.putExtra(PSPopupsReader.ARG_CONTENT_OPTIONS, options);
                    if (readerManager.getUseSingleReaderInstance()) {
                        // CLEAR_TOP with SINGLE_TOP reuses a reader activity already in the task,
                        // clearing what is above it and delivering the intent to it, instead of
                        // stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (!(starter instanceof Activity)) {
                        // Android requires NEW_TASK when an activity is started from a context
                        // that is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    starter.startActivity(intent);
                }
                if (listener != null) {
                    // loaded() fires once the transaction is committed or the intent is sent, not
                    // when the reader has actually shown.
                    listener.loaded();
                }
            } catch (Exception e) {
                fail(listener, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        });
    }

    /**
     * Every failure is reported to ReaderManager, even when there is no listener to tell.
     */
    private void fail(ReaderLoadListener listener, ContentException exception) {
        ReaderManager.getInstance().reportError(exception);
        if (listener != null) {
            listener.failed(exception);
        }
    }
}
