/*
 * Checks the automatic cleaning of downloaded editions through the reader's settings fragment and
 * through SDK startup. Each test starts the SDK and downloads the four editions. openSettings
 * opens a reader and asks for the settings view, and choose drives the interval dialog and returns
 * any dialog that follows. assertStored compares the downloaded list reported by the content
 * manager with the files present in each edition directory. The last test sets an interval, resets
 * the SDK, and initialises it again. Its startup listener checks that old editions are already
 * gone when the verdict arrives.
 */
package com.sollario.reader_sdk;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.automation.IAutoCleaner;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.fragment.automation.Fragment_Setting_ForceDeleteEditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteEditionsTest {
    /** The server's sample editions, dated 0, 2, 33 and 40 days before it started. */
    private static final String[] EDITIONS = {"5a3d7c10-0000-4000-8000-00000e001000", "5a3d7c10-0000-4000-8000-00000e002000",
            "5a3d7c10-0000-4000-8000-00000e003000", "5a3d7c10-0000-4000-8000-00000e004000"};

    /**
     * Reassigned after the SDK is reset in the startup test, so later lookups use the new
     * instance.
     */
    private ReaderManager mReaderManager;

    @Before
    public void setUp() throws Exception {
        // Every test begins with all four editions downloaded and stored.
        mReaderManager = SdkTestEnvironment.startSdk();
        for (String edition : EDITIONS) {
            SdkTestEnvironment.downloadEdition(edition);
        }
    }

    private List<String> stored() throws Exception {
        ContentOptions options = new ContentOptions();
        // With downloaded set, the publication lists only editions stored on the device.
        options.downloaded = true;
        ReaderPublication publication = SdkTestEnvironment.fetch(listener -> mReaderManager.getContentManager().getPublication(options, listener));
        List<String> guids = new ArrayList<>();
        for (ReaderEdition edition : publication.getEditions()) {
            guids.add(edition.getEditionGuid());
        }
        return guids;
    }

    private File[] files(String edition) {
        // listFiles gives null when the directory does not exist; assertStored treats null and
        // empty the same, as not stored.
        return new File(mReaderManager.getPathManager().getEditionDir(edition, true)).listFiles();
    }

    /** The reader's settings action shows the fragment over the reader. */
    private Fragment_Setting_ForceDeleteEditions openSettings() throws Exception {
        ReaderContainerActivity reader = Robolectric.buildActivity(ReaderContainerActivity.class, SdkTestEnvironment.openReader(EDITIONS[0])).setup().get();
        mReaderManager.getActionManager().notify(new Action(Action.ActionName.OPEN_CUSTOM_VIEW, "test", Action.ActionParam.CUSTOM_VIEW, "settings"));
        // waitFor with a condition already true only gives pending work a turn before the fragment
        // list is read.
        waitFor(() -> true);
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Setting_ForceDeleteEditions) {
                return (Fragment_Setting_ForceDeleteEditions) f;
            }
        }
        // fail throws, so the return below is never reached; it only satisfies the compiler.
        fail("no settings");
        return null;
    }

    /** Taps the settings button, picks the option in the dialog and confirms; returns the dialog shown next, or null. */
    private AlertDialog choose(Fragment_Setting_ForceDeleteEditions settings, String option, String expectedChecked) throws Exception {
        settings.getView().findViewById(R.id.forceClear_delayButton).performClick();
        waitFor(() -> true);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing null skips the check of which option was selected before the change.
        if (expectedChecked != null) {
            assertTrue(((RadioButton) withText(options, expectedChecked)).isChecked());
        }
        withText(options, option).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Dialog next = ShadowDialog.getLatestDialog();
        // When the latest dialog is still the options dialog, or is not showing, no follow-up
        // dialog appeared and null is returned; choosing "Off" is expected to give null.
        return next != options && next.isShowing() ? (AlertDialog) next : null;
    }

    private static View withText(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the text, and the message names the text, so a label also
        // used elsewhere in the dialog fails clearly.
        assertEquals(text, 1, views.size());
        return views.get(0);
    }

    private void assertStored(String... editions) throws Exception {
        assertEquals(Arrays.asList(editions), stored());
        for (String edition : EDITIONS) {
            // For each of the four editions, files on disk must be present exactly when it is
            // listed as stored. The listed order must also equal the argument order.
            assertEquals(edition, Arrays.asList(editions).contains(edition), files(edition) != null && files(edition).length > 0);
        }
    }

    @Test
    public void clearNowDeletesTheEditionsOlderThanTheChosenDaysAndKeepsNewerOnes() throws Exception {
        // "Off" is the selection before any choice is made. Confirming 30 days brings up a
        // clear-now dialog that names the interval.
        AlertDialog clearNow = choose(openSettings(), "30 days", "Off");
        assertTrue(((TextView) clearNow.findViewById(android.R.id.message)).getText().toString().contains("30 days"));
        clearNow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With a 30-day limit, the editions 33 and 40 days old are deleted and those 0 and 2 days
        // old are kept.
        assertStored(EDITIONS[0], EDITIONS[1]);
        assertEquals(30, mReaderManager.getAutoCleaner().getSelectedInterval());
    }

    @Test
    public void eachChoiceIsKeptOffAsksNothingAndDontShowAgainIsRemembered() throws Exception {
        IAutoCleaner cleaner = mReaderManager.getAutoCleaner();
        Fragment_Setting_ForceDeleteEditions settings = openSettings();
        AlertDialog clearNow = choose(settings, "7 days", null);
        assertEquals(7, cleaner.getSelectedInterval());
        // Declining the clear-now dialog keeps the chosen interval but deletes nothing.
        clearNow.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Choosing "Off" shows no clear-now dialog and stores -1 as the interval.
        assertNull(choose(settings, "Off", "7 days"));
        assertEquals(-1, cleaner.getSelectedInterval());

        clearNow = choose(settings, "3 days", "Off");
        assertEquals(3, cleaner.getSelectedInterval());
        ((CheckBox) clearNow.findViewById(R.id.dontShowThisAgain)).setChecked(true);
        clearNow.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // After "don't show this again", a new interval is stored without asking. No deletion
        // happens without that confirmation, so all four editions remain.
        assertNull(choose(settings, "30 days", "3 days"));
        assertEquals(30, cleaner.getSelectedInterval());
        assertStored(EDITIONS);
    }

    @Test
    public void initRunsTheCleanerBeforeItsVerdict() throws Exception {
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        // at the verdict, the old editions are already gone and the newer ones still there
        ReaderManager.StartupListener check = ok -> verdict.set(ok && files(EDITIONS[1]) != null && files(EDITIONS[2]) == null);
        // With no interval set, the first init deletes nothing.
        assertTrue(SdkTestEnvironment.initSdk(SdkTestEnvironment.apiKey()));
        assertStored(EDITIONS);

        // The interval is stored on the running SDK before the reset, so the next init finds it.
        ReaderManager.getInstance().getAutoCleaner().setPurgeTimeInDays(true, 30, false, null);
        SdkTestEnvironment.resetSdk();
        ReaderManager.init(app(), SdkTestEnvironment.apiKey(), check);
        waitFor(() -> verdict.get() != null);
        assertTrue(verdict.get());
        // The manager held since setUp belongs to the reset SDK, so the field is refreshed before
        // stored and files are used.
        mReaderManager = ReaderManager.getInstance();
        assertStored(EDITIONS[0], EDITIONS[1]);
    }
}
