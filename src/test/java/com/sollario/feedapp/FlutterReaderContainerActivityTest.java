/*
 * Drives the feed app's reader container only through the host channel. Each test sends
 * "openReader" with settings built by settings(), starts the recorded activity and waits for
 * pages. It then clicks toolbar, footer, advert and dialog views, checking the actions the reader
 * manager emits and the closeReader arguments sent back to the host. mHostCalls, mActions and
 * mController carry each test's state, and tearDown destroys any activity a test left alive. The
 * package-private settings() and callHost() are reused by FeedAppStartTest.
 */
package com.sollario.feedapp;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Job 16: the feed app's reader, opened as the Flutter host opens it, through ReaderPluginLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterReaderContainerActivityTest {
    /**
     * NEWEST is the edition the reader falls back to when no edition guid is sent. OLDER is a
     * different edition, opened explicitly.
     */
    private static final String NEWEST = "5a3d7c10-0000-4000-8000-00000e001000";
    private static final String OLDER = "5a3d7c10-0000-4000-8000-00000e002000";
    /**
     * Sent as popupId alongside NEWEST; the popup fragment must receive it as its "arg_contentId"
     * argument.
     */
    private static final String POPUP = "5a3d7c10-0000-4000-8000-00000e001a01";

    /**
     * Every call the launcher makes back to the host, in order. closeReader() requires exactly
     * one.
     */
    private final List<MethodCall> mHostCalls = new ArrayList<>();
    /**
     * Synchronized because the observer in open() may add from a thread other than the test's,
     * while the test reads and clears it.
     */
    private final List<ActionName> mActions = Collections.synchronizedList(new ArrayList<>());
    private MethodChannel mChannel;
    /**
     * Null until open(). A second open() in the same test replaces it, so tearDown only sees the
     * latest activity.
     */
    private ActivityController<FlutterReaderContainerActivity> mController;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh SDK, channel and launcher, so host calls and reader state from
        // earlier tests are not carried over.
        SdkTestEnvironment.startServer();
        SdkTestEnvironment.resetSdk();
        mChannel = new MethodChannel((call, result) -> mHostCalls.add(call));
        new ReaderPluginLauncher(app(), mChannel);
    }

    @After
    public void tearDown() {
        // Skips activities already destroyed, for example through closeReader().
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    /** The host's settings for "openReader": key, edition, a header button per value, bar colours. */
    static Map<String, Object> settings(String editionGuid, String... headerValues) {
        // A null editionGuid is allowed; the reader then opens NEWEST (see
        // withoutEditionTheNewestOpensAndTheDownloadDialogOffersIt).
        Map<String, Object> settings = new HashMap<>();
        settings.put("apiKey", SdkTestEnvironment.apiKey());
        settings.put("editionGuid", editionGuid);
        List<Map<String, Object>> header = new ArrayList<>();
        // Each value becomes a button entry whose tabname and value are the same. Values the
        // reader does not know, such as "NoSuchButton", get no button.
        for (String value : headerValues) {
            Map<String, Object> action = new HashMap<>();
            action.put("tabname", value);
            action.put("type", "button");
            action.put("value", value);
            header.add(action);
        }
        settings.put("readerHeader", header);
        Map<String, Object> theme = new HashMap<>();
        // toolbarColor is later checked as the footer's background colour.
        theme.put("toolbarColor", "#1A237E");
        theme.put("toolbarIconColor", "#FFFFFF");
        theme.put("bottombarIconColor", "#FFEB3B");
        settings.put("toolbarTheme", theme);
        return settings;
    }

    /** The host's call over the channel; the answer: the result, the error code or "notImplemented". */
    static Object callHost(MethodChannel channel, String method, Object arguments) throws Exception {
        // A one-slot array lets the anonymous Result store its answer. waitFor polls until one of
        // the three callbacks has filled it.
        Object[] answer = new Object[1];
        channel.call(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code is kept, so tests compare against error codes such as
                // "init_failed".
                answer[0] = errorCode;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The host's call, then the activity the launcher started, until its pager has pages. */
    private FlutterReaderContainerActivity open(Map<String, Object> settings) throws Exception {
        // openReader must answer true before any activity exists. getNextStartedActivity takes the
        // intent the launcher started from the shadow application.
        assertEquals(true, callHost(mChannel, "openReader", settings));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        mController = Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
        FlutterReaderContainerActivity activity = mController.get();
        // Looked up again on every poll, because the pager and its adapter appear only after
        // loading.
        waitFor(() -> pager(activity) != null && pager(activity).getAdapter() != null && pager(activity).getAdapter().getCount() > 0);
        // Registered only after the pages load, so mActions holds just what the test's clicks
        // cause. The && means THROWN_ERROR actions are never added.
        ReaderManager.getInstance().getActionManager().addObserver(action -> action.getName() != ActionName.THROWN_ERROR && mActions.add(action.getName()));
        return activity;
    }

    private static ViewPager pager(FlutterReaderContainerActivity activity) {
        // Null until the activity's layout contains the pager.
        return activity.findViewById(R.id.reader_pager);
    }

    private static String footerPage(FlutterReaderContainerActivity activity) {
        ViewGroup footer = activity.findViewById(R.id.navigation_footer_view);
        // Footer child 1 holds the page label in its child 1, such as "1 / 4" for one page or "2-3
        // / 4" for a spread. Footer children 0 and 2 are the previous and next buttons.
        return ((TextView) ((ViewGroup) footer.getChildAt(1)).getChildAt(1)).getText().toString();
    }

    /** The toolbar's buttons by their value, in order. */
    private static Map<String, View> toolbarButtons(View view, Map<String, View> buttons) {
        // Depth-first walk: a view tagged with a ToolbarItemModel counts as a button, and its
        // children are not searched. A LinkedHashMap keeps the toolbar's order; a repeated value
        // keeps the last view.
        if (view.getTag() instanceof ToolbarItemModel) {
            buttons.put(((ToolbarItemModel) view.getTag()).value, view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                toolbarButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
        return buttons;
    }

    private Map<String, Object> closeReader() {
        // Destroying the activity produces the host call. Exactly one call must arrive, and it
        // must be closeReader.
        mController.pause().stop().destroy();
        assertEquals(1, mHostCalls.size());
        assertEquals("closeReader", mHostCalls.get(0).method);
        // The launcher sends its arguments as a map; the cast is unchecked.
        return (Map<String, Object>) mHostCalls.get(0).arguments;
    }

    /**
     * OLDER loads with progress and download dialog hidden and the themed footer. Next moves from
     * page 1 to the spread of pages 2-3, which is pager item 1, and previous returns to item 0.
     * The back button finishes the activity and reports OLDER without metering.
     */
    @Test
    public void hostOpensEditionPagesTurnAndCloseReachesHost() throws Exception {
        FlutterReaderContainerActivity activity = open(settings(OLDER));
        // The reader fragment is looked up by the tag "arg_reader_fragment".
        PSPopupsReader reader = (PSPopupsReader) activity.getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
        assertEquals(OLDER, reader.getCurrentPage().getPage().getEditionGuid());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadEditionDialog).getVisibility());
        ViewGroup footer = activity.findViewById(R.id.navigation_footer_view);
        assertEquals(Color.parseColor("#1A237E"), ((ColorDrawable) footer.getBackground()).getColor());
        waitFor(() -> footerPage(activity).equals("1 / 4"));

        // Child 2 is the next button; the footer then shows two pages as one item.
        footer.getChildAt(2).performClick();
        waitFor(() -> footerPage(activity).equals("2-3 / 4"));
        assertEquals(1, pager(activity).getCurrentItem());
        footer.getChildAt(0).performClick();
        waitFor(() -> footerPage(activity).equals("1 / 4"));
        assertEquals(0, pager(activity).getCurrentItem());

        // No header values were sent, yet BackButton exists, so the toolbar adds it on its own.
        toolbarButtons(activity.findViewById(R.id.navigation_bar), new HashMap<>()).get("BackButton").performClick();
        assertTrue(activity.isFinishing());
        // finish() only marks the activity; closeReader() destroys it through the controller, and
        // the host call follows.
        Map<String, Object> args = closeReader();
        assertEquals(OLDER, args.get("editionguid"));
        assertEquals(false, args.get("isMetering"));
    }

    /**
     * Eleven header values give ten buttons after BackButton, because "NoSuchButton" is dropped
     * and the others keep the header's order. Each button in the expected map must emit its
     * action. Bookmark, TextSize and TextToSpeech are checked afterwards, because they change
     * state.
     */
    @Test
    public void toolbarFromHeaderSendsEachButtonsAction() throws Exception {
        FlutterReaderContainerActivity activity = open(settings(NEWEST, "Prev", "Next", "DoublePage", "TextSize", "Share", "Print",
                "Bookmark", "Puzzle", "PageBrowser", "TextToSpeech", "NoSuchButton"));
        Map<String, View> buttons = toolbarButtons(activity.findViewById(R.id.navigation_bar), new LinkedHashMap<>());
        assertEquals(Arrays.asList("BackButton", "Prev", "Next", "DoublePage", "TextSize", "Share", "Print", "Bookmark", "Puzzle",
                "PageBrowser", "TextToSpeech"), new ArrayList<>(buttons.keySet()));

        Map<String, ActionName> expected = new LinkedHashMap<>();
        expected.put("Next", ActionName.OPEN_NEXT_PAGE);
        expected.put("Prev", ActionName.OPEN_PREVIOUS_PAGE);
        expected.put("DoublePage", ActionName.TOGGLE_FIT_TO_WIDTH);
        expected.put("Share", ActionName.SHARE_PAGE);
        expected.put("Print", ActionName.PRINT_PAGE);
        expected.put("Puzzle", ActionName.OPEN_CUSTOM_VIEW);
        expected.put("PageBrowser", ActionName.TOGGLE_PAGEBROWSER);
        for (Map.Entry<String, ActionName> button : expected.entrySet()) {
            // Cleared per button, so an action recorded by an earlier click cannot satisfy this
            // check.
            mActions.clear();
            buttons.get(button.getKey()).performClick();
            // The condition is true at once; the action must be recorded after the click and this
            // single waitFor call.
            waitFor(() -> true);
            assertTrue(button.getKey(), mActions.contains(button.getValue()));
        }

        // one button adds the bookmark and then takes it off again
        mActions.clear();
        buttons.get("Bookmark").performClick();
        // The first click records ADD_BOOKMARK and then BOOKMARK_ADDED. The second click records
        // REMOVE_BOOKMARK, and the list still starts with ADD_BOOKMARK.
        waitFor(() -> mActions.contains(ActionName.BOOKMARK_ADDED));
        buttons.get("Bookmark").performClick();
        waitFor(() -> mActions.contains(ActionName.REMOVE_BOOKMARK));
        assertEquals(ActionName.ADD_BOOKMARK, mActions.get(0));

        // text size and text-to-speech open their bars, one at a time
        View fontAdjuster = activity.findViewById(R.id.fontadjusterView);
        View textToSpeech = activity.findViewById(R.id.psTextToSpeechView);
        buttons.get("TextSize").performClick();
        waitFor(() -> fontAdjuster.getVisibility() == View.VISIBLE);
        mActions.clear();
        ((ViewGroup) fontAdjuster).getChildAt(2).performClick();
        assertTrue(mActions.contains(ActionName.TEXT_SIZE_CHANGED));
        buttons.get("TextToSpeech").performClick();
        waitFor(() -> textToSpeech.getVisibility() == View.VISIBLE);
        // Opening the text-to-speech bar hides the font adjuster, so only one bar shows at a time.
        assertEquals(View.GONE, fontAdjuster.getVisibility());
    }

    /**
     * With both banners and close buttons allowed, each advert container holds one view. Each
     * close button hides only its own bar. The second open reuses the same maps with the top
     * banner and close buttons turned off.
     */
    @Test
    public void advertsShowWithCloseButtonsThatHideThem() throws Exception {
        Map<String, Object> settings = settings(NEWEST);
        Map<String, Object> advert = new HashMap<>();
        advert.put("showTopBarAd", true);
        advert.put("showBottomBarAd", true);
        settings.put("advert", advert);
        settings.put("showCloseAdButtonInReader", true);
        FlutterReaderContainerActivity activity = open(settings);
        View topClose = activity.findViewById(R.id.ad_view_toolbar_closeButton);
        View bottomClose = activity.findViewById(R.id.ad_view_footer_closeButton);
        waitFor(() -> topClose.getVisibility() == View.VISIBLE && bottomClose.getVisibility() == View.VISIBLE);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_view_top)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_view_bottom)).getChildCount());

        // Closing the top banner must leave the footer banner visible.
        topClose.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_footer).getVisibility());
        bottomClose.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_footer).getVisibility());
        closeReader();

        // without the host's leave the banners show, but no close button
        mHostCalls.clear();
        // The advert map is the object stored under "advert", so these puts change what the second
        // open sends.
        settings.put("showCloseAdButtonInReader", false);
        advert.put("showTopBarAd", false);
        // open() replaces mController. The first activity was already destroyed by closeReader(),
        // so tearDown only handles this one.
        FlutterReaderContainerActivity second = open(settings);
        waitFor(() -> ((ViewGroup) second.findViewById(R.id.ad_view_bottom)).getChildCount() == 1);
        assertEquals(View.GONE, second.findViewById(R.id.ad_view_toolbar).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.ad_view_footer_closeButton).getVisibility());
    }

    @Test
    public void withoutEditionTheNewestOpensAndTheDownloadDialogOffersIt() throws Exception {
        // No edition guid. With shouldShowDownloadOnReadDialogue the download dialog must appear
        // over NEWEST.
        Map<String, Object> settings = settings(null);
        settings.put("shouldShowDownloadOnReadDialogue", true);
        FlutterReaderContainerActivity activity = open(settings);
        ViewGroup dialog = activity.findViewById(R.id.downloadEditionDialog);
        waitFor(() -> dialog.getVisibility() == View.VISIBLE);

        ((ViewGroup) dialog.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> dialog.getVisibility() == View.GONE);
        assertEquals(NEWEST, closeReader().get("editionguid"));
    }

    /** What shows over the reader in its container, or null while the reader shows. */
    private static Fragment overlay(FlutterReaderContainerActivity activity) {
        // The fragment currently in reader_container. The reader itself counts as no overlay.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.reader_container);
        return top instanceof PSPopupsReader ? null : top;
    }

    /**
     * In popup mode the toolbar comes from articlePopOverHeader, so "Next" from readerHeader is
     * absent and only BackButton and Puzzle show. The popup opens over a hidden reader, and back
     * press removes it. Puzzle then opens a web view over the reader, and BackButton closes that
     * overlay instead of finishing the activity.
     */
    @Test
    public void hostOpensAPopupArticleWithItsHeaderAndPuzzleShowsItsPage() throws Exception {
        Map<String, Object> settings = settings(NEWEST, "Next");
        // settings() is used here only to build a header list containing the single "Puzzle"
        // button.
        settings.put("articlePopOverHeader", settings(NEWEST, "Puzzle").get("readerHeader"));
        settings.put("pageType", "popup");
        settings.put("popupId", POPUP);
        FlutterReaderContainerActivity activity = open(settings);
        Map<String, View> buttons = toolbarButtons(activity.findViewById(R.id.navigation_bar), new LinkedHashMap<>());
        assertEquals(Arrays.asList("BackButton", "Puzzle"), new ArrayList<>(buttons.keySet()));
        waitFor(() -> overlay(activity) instanceof PSPopupPageFragment);
        assertEquals(POPUP, overlay(activity).getArguments().getString("arg_contentId"));
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
        assertTrue(reader.isHidden());
        activity.onBackPressed();
        assertNull(overlay(activity));
        assertFalse(reader.isHidden());

        buttons.get("Puzzle").performClick();
        waitFor(() -> overlay(activity) instanceof WebViewFragment);
        assertEquals("https://feeds.example/puzzles/crossword/crossword-mini.html",
                shadowOf(((WebViewFragment) overlay(activity)).getWebView()).getLastLoadedUrl());
        buttons.get("BackButton").performClick();
        assertNull(overlay(activity));
        assertFalse(reader.isHidden() || activity.isFinishing());
    }

    @Test
    public void refusedKeyOrUnknownCallOpensNothing() throws Exception {
        Map<String, Object> settings = settings(NEWEST);
        settings.put("apiKey", "not-the-key");
        // A wrong key is answered with the error code, and an unknown method with notImplemented.
        // In both cases no activity intent is recorded.
        assertEquals("init_failed", callHost(mChannel, "openReader", settings));
        assertEquals("notImplemented", callHost(mChannel, "closeEverything", null));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
