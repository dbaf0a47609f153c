package com.sollario.reader_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.sollario.contentserver.ContentServer;

import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in content server on the address the SDK's settings name, a
 * started SDK, and a wait that keeps the main looper running.
 */
public final class SdkTestEnvironment {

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
                ContentServer.start(Uri.parse(app().getString(R.string.reader_server_url)).getPort(), apiKey());
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this JVM
            }
            sServerStarted = true;
        }
    }

    /** Drops what an earlier test left in ReaderManager's statics (also before the app exists, in @BeforeClass). */
    public static void resetSdk() {
        if (ReaderManager.getInstance() != null) {
            ReaderManager.cancelInitialization(app() != null ? app() : ReaderManager.getInstance().getApplicationContext(), R.string.error_initproblem, null);
        }
    }

    /** Starts the SDK afresh with the given key and returns its verdict. */
    public static boolean initSdk(String apiKey) throws Exception {
        startServer();
        resetSdk();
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

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
