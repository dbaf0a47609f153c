/*
 * Starts the app's own application class, then confirms from its log that the SDK started. It
 * fetches this month's editions and downloads each one, then builds the activity that the package
 * manager reports as the launcher. The test waits until the archive grid holds one cell per
 * edition, each with a real cover, and writes a capture of the screen. It then taps the first
 * cell, which must bring up that edition's reader within the archive activity, and captures that
 * too. The static setup runs before the application object exists, so the application's startup is
 * the one that starts the SDK.
 */
package com.sollario.psreadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.activity.archive.PSArchiveActivity;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ScreenCapture;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.BindException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Start S1: the SDK's app starts the SDK against the stand-in server and opens its launcher, the
 * archive. This month's editions, downloaded first as a host app does, fill the archive; a
 * tap opens one in the reader. What the screen shows goes to target/start/s1-archive.png and
 * s1-reader.png (+ .txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PSReaderApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkStartTest {

    /** Before the app is made: no SDK left by earlier tests, the stand-in server on its defaults (the settings name them). */
    @BeforeClass
    public static void startServer() throws Exception {
        // Resetting before the application is created lets the application's own startup, checked
        // below through its log, be the one that initialises the SDK.
        if (Looper.getMainLooper() != null) {
            // not the sandbox's first test: earlier tests may have left an SDK
            SdkTestEnvironment.resetSdk();
        }
        // A second ContentServer start in the same JVM hits a BindException on the occupied port.
        // Swallowing it lets later test classes use the server that is already listening.
        try {
            ContentServer.main(new String[0]);
        } catch (BindException alreadyRunning) {
            // the session's server
        }
    }

    @Test
    public void appStartsTheSdkAndTheLauncherArchiveOpensAnEdition() throws Exception {
        // The application logs its startup verdict under this tag, and waiting for the first entry
        // lets the asynchronous init finish before the message is read.
        SdkTestEnvironment.waitFor(() -> ShadowLog.getLogsForTag("PS_PSReaderApplication").size() > 0);
        String verdict = ShadowLog.getLogsForTag("PS_PSReaderApplication").get(0).msg;
        System.out.println(verdict);
        assertEquals("SDK started: true", verdict);

        ContentOptions thisMonth = new ContentOptions();
        // ContentOptions.date takes day/month/two-digit year, and serverEditions keeps only that
        // date's month, so today's date selects this month's editions.
        thisMonth.date = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date());
        List<ReaderEdition> editions = ScreenTestSupport.serverEditions(thisMonth);
        assertTrue("editions this month", !editions.isEmpty());
        for (ReaderEdition edition : editions) {
            SdkTestEnvironment.downloadEdition(edition.getEditionGuid());
        }

        // The launch intent is resolved from the manifest's launcher entry, so the next assertion
        // checks that the manifest points at the archive.
        Intent launch = SdkTestEnvironment.app().getPackageManager().getLaunchIntentForPackage(SdkTestEnvironment.app().getPackageName());
        assertEquals(PSArchiveActivity.class.getName(), launch.getComponent().getClassName());
        PSArchiveActivity archive = Robolectric.buildActivity(PSArchiveActivity.class, launch).setup().get();
        RecyclerView grid = archive.findViewById(R.id.recyclerView);
        SdkTestEnvironment.waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                Drawable cover = ((ImageView) grid.getChildAt(i).findViewById(R.id.archive_cover)).getDrawable();
                if (cover == null || cover.getIntrinsicWidth() <= 32) {
                    return false; // no cover yet, or still the 32 px placeholder
                }
            }
            // Besides every cell having a cover, the cell count must equal the edition count, so a
            // partly filled grid is not accepted.
            return grid.getChildCount() == editions.size() && !grid.isLayoutRequested();
        });
        System.out.print(ScreenCapture.write(archive, new File("target/start/s1-archive.png")));

        // Cell 0 is expected to be editions.get(0), the newest edition, since serverEditions
        // returns the newest first.
        grid.getChildAt(0).performClick();
        // The reader fragment is looked up in the archive activity itself, so the tap must show
        // the reader inside the archive rather than start another activity.
        assertEquals(editions.get(0).getEditionGuid(), ScreenTestSupport.currentPage(archive).getPage().getEditionGuid());
        System.out.print(ScreenCapture.write(archive, new File("target/start/s1-reader.png")));
    }
}
