/*
 * Brings up the content server and the SDK for Robolectric tests and turns the SDK's listener
 * callbacks into blocking calls. Results are caught in AtomicReferences set from whatever thread
 * the SDK calls back on, and every wait goes through waitFor, which keeps idling the main looper
 * so that work posted there runs. initSdk starts the server, drops earlier SDK state and
 * initialises anew. fetch, downloadEdition and openReader rely on ReaderManager.getInstance()
 * having been set by that start.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ContentException;

import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the tests share: the stand-in content server on the address the SDK's settings name, a
 * started SDK, a wait that keeps the main looper running, content fetched through a listener,
 * editions downloaded and the reader opened as a host app does it.
 */
public final class SdkTestEnvironment {

    /**
     * Static so it outlives a single test; it is set after any start attempt, including one whose
     * bind failed because the port was taken.
     */
    private static boolean sServerStarted;

    private SdkTestEnvironment() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String apiKey() {
        return app().getString(R.string.reader_api_key);
    }

    /** Starts the stand-in server once per test JVM, on the port of R.string.reader_server_url. */
    public static void startServer() throws Exception {
        if (!sServerStarted) {
            try {
                // The port comes from the same URL the SDK is configured with, so the SDK's
                // requests reach this server.
                ContentServer.start(Uri.parse(app().getString(R.string.reader_server_url)).getPort(), apiKey());
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this JVM
            }
            sServerStarted = true;
        }
    }

    /** Drops what an earlier test left in ReaderManager's statics (also before the app exists, in @BeforeClass). */
    public static void resetSdk() {
        // Before the first init there is nothing to drop. When the Robolectric application is not
        // yet available, the context is taken from the previous manager instead.
        if (ReaderManager.getInstance() != null) {
            ReaderManager.cancelInitialization(app() != null ? app() : ReaderManager.getInstance().getApplicationContext(), R.string.error_initproblem, null);
        }
    }

    /** Starts the SDK afresh with the given key and returns its verdict. */
    public static boolean initSdk(String apiKey) throws Exception {
        startServer();
        resetSdk();
        // Boxed and null until the init callback answers, so null means no verdict yet rather than
        // false.
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(app(), apiKey, verdict::set);
        waitFor(() -> verdict.get() != null);
        return verdict.get();
    }

    /** Starts the SDK with the server's key and checks that it came up. */
    public static ReaderManager startSdk() throws Exception {
        assertTrue("SDK started", initSdk(apiKey()));
        return ReaderManager.getInstance();
    }

    /** Runs the content call and returns what it delivers; a failure fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T fetch(Consumer<IContentManager.IContentListener<T>> call) throws InterruptedException {
        // Holds either the delivered content or the ContentException, so a single non-null check
        // ends the wait for both outcomes.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new IContentManager.IContentListener<T>() {
            @Override
            public void deliverContent(T content) {
                result.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                result.set(exception);
            }
        });
        waitFor(() -> result.get() != null);
        // The exception's string becomes the failure message, so a failed fetch reports its
        // reason.
        assertFalse(String.valueOf(result.get()), result.get() instanceof ContentException);
        return (T) result.get();
    }

    /** Downloads the edition through the edition manager, as a host app does. */
    public static void downloadEdition(String editionGuid) throws InterruptedException {
        // Set to true when the edition loads, or to the exception; assertEquals(true, ...) then
        // fails with the exception shown.
        AtomicReference<Object> done = new AtomicReference<>();
        ReaderManager.getInstance().getEditionManager().downloadEdition(editionGuid, new LoadingCallback() {
            @Override
            public void loaded(boolean launched) {
                // The launched flag is ignored, so any call to loaded counts as success.
                done.set(true);
            }

            @Override
            public void failed(ContentException exception) {
                done.set(exception);
            }
        });
        waitFor(() -> done.get() != null);
        assertEquals(true, done.get());
    }

    /** Hears a ReaderManager.loadReader verdict: true, or the failure. */
    public static final class Verdict implements ReaderLoadListener {
        /**
         * Boolean.TRUE from loaded() or the ContentException from failed(); await returns
         * whichever was set.
         */
        private final AtomicReference<Object> mResult = new AtomicReference<>();

        @Override
        public void loaded() {
            mResult.set(true);
        }

        @Override
        public void failed(ContentException e) {
            mResult.set(e);
        }

        public Object await() throws InterruptedException {
            waitFor(() -> mResult.get() != null);
            return mResult.get();
        }
    }

    /** Waits for loaded() and returns the intent the loader started the reader with. */
    public static Intent readerIntent(Verdict verdict) throws InterruptedException {
        assertEquals(true, verdict.await());
        // Robolectric records started activities instead of launching them. This call takes the
        // oldest record not yet taken, so each call uses up one record.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** ReaderManager.loadReader by edition id (which fetches and stores the edition); the reader's start intent. */
    public static Intent openReader(String editionGuid) throws InterruptedException {
        Verdict verdict = new Verdict();
        ReaderManager.getInstance().loadReader(app(), editionGuid, verdict);
        return readerIntent(verdict);
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock deadline; the assert fails the test once it passes with the
        // condition still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs every task due on the main looper, then sleeps briefly so background threads
            // can deliver and post more work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs the work queued along with the awaited result, so the caller sees
        // that work done as well.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
