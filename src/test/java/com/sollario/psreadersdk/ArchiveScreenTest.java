/*
 * Builds the archive state from the server's own editions. It groups them by month, downloads all
 * but one and opens that one in the reader only. It then picks months in the archive's date picker
 * and compares the grid's date labels, in order, with the expected editions. Finally it taps a
 * cell and checks the reader's current edition. month(), dates() and shownDates() turn editions
 * and grid cells into comparable strings, and pickMonth() does the picking and waiting.
 */
package com.sollario.psreadersdk;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.activity.archive.PSArchiveActivity;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Job 7: the archive grid shows the downloaded editions of the month picked in the date picker, newest
 * first; a month with none shows its empty state; a tap opens the edition in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {

    @Test
    public void pickedMonthShowsItsDownloadedEditionsNewestFirstAndATapOpensOne() throws Exception {
        SdkTestEnvironment.startSdk();
        // Empty options, so all of the server's editions are returned, in server order.
        List<ReaderEdition> editions = ScreenTestSupport.serverEditions(new ContentOptions());
        // LinkedHashMap keeps months and their editions in server order, which is the order the
        // grid must show.
        Map<String, List<ReaderEdition>> byMonth = new LinkedHashMap<>();
        for (ReaderEdition edition : editions) {
            byMonth.computeIfAbsent(month(edition), month -> new ArrayList<>()).add(edition);
        }
        // The sample always has a month with two editions; one edition of another month is only read, not downloaded.
        String twoMonth = byMonth.keySet().stream().filter(month -> byMonth.get(month).size() > 1).findFirst().get();
        // The first edition outside that month. It is only opened in the reader, never downloaded,
        // so the archive must leave it out.
        ReaderEdition onlyRead = editions.stream().filter(edition -> !month(edition).equals(twoMonth)).findFirst().get();
        for (ReaderEdition edition : editions) {
            if (edition != onlyRead) {
                SdkTestEnvironment.downloadEdition(edition.getEditionGuid());
            }
        }
        SdkTestEnvironment.openReader(onlyRead.getEditionGuid());

        PSArchiveActivity archive = Robolectric.buildActivity(PSArchiveActivity.class).setup().get();
        pickMonth(archive, twoMonth, dates(byMonth.get(twoMonth)));
        // Its month should show only the downloaded editions; the list may be empty.
        List<ReaderEdition> downloadedOfOtherMonth = new ArrayList<>(byMonth.get(month(onlyRead)));
        downloadedOfOtherMonth.remove(onlyRead);
        pickMonth(archive, month(onlyRead), dates(downloadedOfOtherMonth));
        // A month without editions expects an empty grid and the "No editions" toast.
        pickMonth(archive, "2001-01", new ArrayList<>());
        assertEquals("No editions", ShadowToast.getTextOfLatestToast());

        pickMonth(archive, twoMonth, dates(byMonth.get(twoMonth)));
        ((RecyclerView) archive.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        // Tapping the second cell must open that month's second edition in the reader.
        assertEquals(byMonth.get(twoMonth).get(1).getEditionGuid(), ScreenTestSupport.currentPage(archive).getPage().getEditionGuid());
    }

    private static String month(ReaderEdition edition) {
        // Locale.ENGLISH keeps ASCII digits, so pickMonth can parse the year and month with
        // substring and parseInt.
        return new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(edition.getDate());
    }

    private static List<String> dates(List<ReaderEdition> editions) {
        List<String> dates = new ArrayList<>();
        for (ReaderEdition edition : editions) {
            // Medium date format in the default locale, which must match the text of the grid's
            // archive_date labels.
            dates.add(DateFormat.getDateInstance(DateFormat.MEDIUM).format(edition.getDate()));
        }
        return dates;
    }

    /** Picks the month (yyyy-MM) in the header's date picker and waits until the grid shows the expected dates, in order. */
    private static void pickMonth(PSArchiveActivity archive, String month, List<String> expected) throws Exception {
        // The dialog's custom view holds the DatePicker as its first child.
        ScreenTestSupport.findText(archive.getWindow().getDecorView(), "Date").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = (DatePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // DatePicker months run 0–11, so "MM" is reduced by one, for example "07" becomes 6. The
        // day is set to 1.
        picker.updateDate(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5)) - 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView grid = archive.findViewById(R.id.recyclerView);
        View progress = archive.findViewById(R.id.ps_progressBar);
        // Waits until loading ends, no layout is pending and the labels equal the expected list
        // exactly, including order.
        SdkTestEnvironment.waitFor(() -> progress.getVisibility() == View.GONE && !grid.isLayoutRequested() && shownDates(grid).equals(expected));
    }

    private static List<String> shownDates(RecyclerView grid) {
        List<String> dates = new ArrayList<>();
        // Reads only cells currently attached to the grid.
        for (int i = 0; i < grid.getChildCount(); i++) {
            dates.add(((TextView) grid.getChildAt(i).findViewById(R.id.archive_date)).getText().toString());
        }
        return dates;
    }
}
