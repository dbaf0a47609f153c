/*
 * Exercises the reader's popup article end to end under Robolectric. Each test starts the SDK,
 * opens the sample edition's reader, sends an OPEN_POPUP action and waits until the popup fragment
 * hides its progress bar. It then reads the HTML the popup's web view was given and calls the web
 * view client directly to stand in for link taps and resource requests. Two shadows replace the
 * platform: LoadingWebView reports every loaded page as finished and records each script run, and
 * RecordingPrintManager keeps print job names in a static list that openReader empties before
 * every test.
 */
package com.sollario.reader_sdk.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PopupWebViewFragment;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 9: a popup article opened in the reader (OPEN_POPUP) and the links of its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReadPopupArticleTest.LoadingWebView.class, ReadPopupArticleTest.RecordingPrintManager.class})
public class ReadPopupArticleTest {

    // The h1 text the sample popup article must carry; the tests also expect it as the share
    // subject and, with a full stop, as the first sentence spoken.
    private static final String HEADLINE = "Harbour bridge reopens after two years of repairs";
    /** Edition 2's popup. */
    private static final String POPUP_2 = "5a3d7c10-0000-4000-8000-00000e002a01";

    /** A web engine that finishes each page it is given, and keeps the scripts run in it. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow, passed to onPageFinished so the client gets the
         * same view it registered on.
         */
        @RealObject
        WebView mWebView;
        /**
         * Every script in call order, one list per web view, so each popup's icon swaps and
         * font-size pushes can be checked on their own.
         */
        final List<String> mScripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Posted rather than called inline, so onPageFinished runs on a later main-looper turn
            // after the loader's call has returned; openPopup relies on it to see the progress bar
            // go away.
            new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(mWebView, baseUrl));
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Recorded after super, so the base shadow still does its own bookkeeping.
            mScripts.add(script);
        }
    }

    /** The platform's print service, which Robolectric lacks: records the jobs. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because Robolectric creates the shadow per service instance while the test reads
         * one shared list; openReader clears it so get(0) is the current test's job.
         */
        static final List<String> sJobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobs.add(printJobName);
            return null;
        }
    }

    private ReaderManager mSdk;
    private ReaderContainerActivity mReader;

    @Before
    public void openReader() throws Exception {
        // Without this, jobs from an earlier test in the same JVM would stay in the static list.
        RecordingPrintManager.sJobs.clear();
        mSdk = SdkTestEnvironment.startSdk();
        mReader = ReaderTestSupport.open(ReaderTestSupport.EDITION);
    }

    /** Sends OPEN_POPUP and waits for the popup's web view to finish the article. */
    private PopupWebViewFragment openPopup(String popupId) throws InterruptedException {
        // The action source is the string "test"; the popup to open is named only by its POPUP_ID
        // parameter.
        mSdk.getActionManager().notify(new Action(Action.ActionName.OPEN_POPUP, "test", Action.ActionParam.POPUP_ID, popupId));
        AtomicReference<PopupWebViewFragment> shown = new AtomicReference<>();
        SdkTestEnvironment.waitFor(() -> {
            for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
                // Matches on arg_contentId so another popup still in the back stack is not picked,
                // and waits for a GONE progress bar, which marks that the article page has
                // finished.
                if (fragment instanceof PSPopupPageFragment && popupId.equals(fragment.getArguments().getString("arg_contentId"))
                        && fragment.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE) {
                    // The popup's web view lives in a child fragment inside webViewContainer; if
                    // several fragments matched, the last one wins.
                    shown.set((PopupWebViewFragment) fragment.getChildFragmentManager().findFragmentById(R.id.webViewContainer));
                }
            }
            return shown.get() != null;
        });
        return shown.get();
    }

    private static String html(PopupWebViewFragment web) {
        // The data string of the most recent loadDataWithBaseURL, i.e. the article HTML as the
        // popup built it, not as it was rendered.
        return shadowOf(web.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    private static boolean tap(PopupWebViewFragment web, String link) {
        return shadowOf(web.getWebView()).getWebViewClient().shouldOverrideUrlLoading(web.getWebView(), link);
    }

    private static List<String> scripts(PopupWebViewFragment web) {
        // The cast holds only because @Config installs LoadingWebView as the WebView shadow.
        return ((LoadingWebView) Shadow.extract(web.getWebView())).mScripts;
    }

    private static PopupPageFragment.TextSizeChangeInterface bridge(PopupWebViewFragment web) {
        // The object registered under the JavaScript name "Android"; calling it stands in for the
        // page's own size buttons.
        return (PopupPageFragment.TextSizeChangeInterface) shadowOf(web.getWebView()).getJavascriptInterface("Android");
    }

    @Test
    public void popupShowsItsArticleAndSharesAndPrintsIt() throws Exception {
        PopupWebViewFragment web = openPopup(ReaderTestSupport.POPUP);
        String html = html(web);
        assertTrue(html.contains("<h1>" + HEADLINE + "</h1>"));
        assertTrue("speak button goes to the app", html.contains("onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
        // The text-size script is the last thing in the page and starts at 26px when nothing has
        // been stored yet.
        assertTrue("text-size script with the default size", html.contains("var articleFontSize = \"26px\";") && html.endsWith("</script></body></html>"));
        // The reader behind stays hidden for as long as the popup is shown.
        assertTrue(mReader.mReaderFragment.isHidden());

        assertTrue(tap(web, "infinity://share"));
        Intent chooser = shadowOf(mReader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(HEADLINE, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is a link ending in the edition's share path.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/" + ReaderTestSupport.EDITION + "/1"));

        assertTrue(tap(web, "infinity://print"));
        // The print job is recorded on a later step, so the test waits for the list to fill.
        SdkTestEnvironment.waitFor(() -> !RecordingPrintManager.sJobs.isEmpty());
        assertEquals(mReader.getString(R.string.app_name) + " Document", RecordingPrintManager.sJobs.get(0));
    }

    @Test
    public void speakPlaysPausesResumesAndStopsWhenThePopupCloses() throws Exception {
        PopupWebViewFragment web = openPopup(ReaderTestSupport.POPUP);
        // The engine the popup created; its shadow never initialises by itself, so the next line
        // reports SUCCESS by hand.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tap(web, "infinity://TEXTTOSPEECH");
        assertEquals(HEADLINE + ".", shadowOf(engine).getLastSpokenText());
        tap(web, "infinity://TEXTTOSPEECH");
        // A second tap on the same link pauses: the engine is stopped, and two scripts follow,
        // swapping the button to the pause icon and then back to the speech icon.
        assertTrue("second tap pauses", shadowOf(engine).isStopped());
        SdkTestEnvironment.waitFor(() -> scripts(web).size() == 2);
        assertTrue(scripts(web).get(0).contains("icon_pause.png") && scripts(web).get(1).contains("icon_speech.png"));

        tap(web, "infinity://TEXTTOSPEECH");
        // Resuming speaks the paused sentence again, so the headline appears twice in the spoken
        // list.
        assertEquals("resumes at the paused sentence",
                Collections.nCopies(2, HEADLINE + "."), shadowOf(engine).getSpokenTextList());
        mReader.onBackPressed();
        assertTrue("closing the popup stops speech", shadowOf(engine).isStopped());
        // Running the looper after close proves that nothing left queued speaks a third sentence.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(engine).getSpokenTextList().size());
    }

    @Test
    public void anotherPopupSpeaksFromItsFirstSentenceAndSpeechThatEndsTurnsTheIconBack() throws Exception {
        // Loads the second edition so POPUP_2's article can be opened.
        SdkTestEnvironment.<PageCollection>fetch(listener -> mSdk.getContentManager().getEdition("5a3d7c10-0000-4000-8000-00000e002000", listener));
        PopupWebViewFragment first = openPopup(ReaderTestSupport.POPUP);
        PopupWebViewFragment second = openPopup(POPUP_2);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The second popup speaks first and is paused; its first sentence is kept to compare
        // later.
        tap(second, "infinity://TEXTTOSPEECH");
        String secondStart = shadowOf(engine).getLastSpokenText();
        tap(second, "infinity://TEXTTOSPEECH");
        // the first popup is paused at its second sentence
        tap(first, "infinity://TEXTTOSPEECH");
        // Utterance ids are popup ids, so this completion counts for the first popup and moves it
        // on by one sentence.
        shadowOf(engine).getUtteranceProgressListener().onDone(ReaderTestSupport.POPUP);
        tap(first, "infinity://TEXTTOSPEECH");
        tap(second, "infinity://TEXTTOSPEECH");
        // After another popup has spoken, the second popup starts again from its first sentence
        // rather than where it was paused.
        assertEquals(secondStart, shadowOf(engine).getLastSpokenText());

        // Completes POPUP_2's utterances until one adds no spoken text: with 5 spoken, spoken
        // becomes 5 and onDone speaks a 6th, so the loop goes on; once onDone speaks nothing, 6 <
        // 6 ends it.
        for (int spoken = 0; spoken < shadowOf(engine).getSpokenTextList().size(); ) {
            spoken = shadowOf(engine).getSpokenTextList().size();
            shadowOf(engine).getUtteranceProgressListener().onDone(POPUP_2);
        }
        // Reaching the end of the article swaps the button back to the speech icon.
        SdkTestEnvironment.waitFor(() -> scripts(second).size() > 1 && scripts(second).get(scripts(second).size() - 1).contains("icon_speech.png"));
    }

    @Test
    public void textSizeReachesTheOtherPopupsAndPersists() throws Exception {
        SdkTestEnvironment.<PageCollection>fetch(listener -> mSdk.getContentManager().getEdition("5a3d7c10-0000-4000-8000-00000e002000", listener));
        PopupWebViewFragment first = openPopup(ReaderTestSupport.POPUP);
        PopupWebViewFragment second = openPopup(POPUP_2);

        // A size change in one popup is pushed as a setFontSizeTo script into the other popup's
        // web view.
        bridge(first).increaseTextSize("28px");
        SdkTestEnvironment.waitFor(() -> scripts(second).contains("setFontSizeTo(\"28px\")"));
        bridge(second).decreaseTextSize("24px");
        SdkTestEnvironment.waitFor(() -> scripts(first).contains("setFontSizeTo(\"24px\")"));
        // The second popup's list holds only the first popup's 28px, not its own 24px change.
        assertEquals("each popup skips its own change", Collections.singletonList("setFontSizeTo(\"28px\")"), scripts(second));

        mReader.onBackPressed();
        mReader.onBackPressed();
        // Two back presses close both popups; reopening the first shows the last size, 24px, in
        // its starting script, so the size was stored.
        assertTrue(html(openPopup(ReaderTestSupport.POPUP)).contains("var articleFontSize = \"24px\";"));
    }

    @Test
    public void offlineTheCachedArticleAndItsCachedResourcesShow() throws Exception {
        PopupWebViewFragment web = openPopup(ReaderTestSupport.POPUP);
        // A resource under the reader server URL; its query string is part of the URL the cache
        // must match.
        String resource = mReader.getString(R.string.reader_server_url) + "share/" + ReaderTestSupport.EDITION + "/1?from=valley&size=2";
        // Online a resource of the page goes on to load from the network and is kept in the web cache.
        assertNull(intercept(web, resource));

        // A null active network makes the device look offline; the client may switch to the cache
        // later, hence the wait.
        shadowOf((ConnectivityManager) mReader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SdkTestEnvironment.waitFor(() -> intercept(web, resource) != null);
        assertTrue(IOUtils.toString(intercept(web, resource).getData(), StandardCharsets.UTF_8).contains("<h1>The Harbour Courier</h1>"));
        mReader.onBackPressed();

        ProxySelector network = ProxySelector.getDefault();
        // Binding port 0 takes a free port, and closing it at once leaves a local address where
        // nothing listens.
        ServerSocket closed = new ServerSocket(0);
        InetSocketAddress nowhere = new InetSocketAddress("127.0.0.1", closed.getLocalPort());
        closed.close();
        // The server is out of reach too.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, nowhere));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // With no network and no server, the reopened popup still shows the cached article.
            assertTrue(html(openPopup(ReaderTestSupport.POPUP)).contains("<h1>" + HEADLINE + "</h1>"));
        } finally {
            // Restored in finally so the JVM-wide default does not leak into later tests even when
            // the assertion fails.
            ProxySelector.setDefault(network);
        }
    }

    private static WebResourceResponse intercept(PopupWebViewFragment web, String url) {
        // Null means the web view loads the URL itself; a non-null response is served in its
        // place.
        return shadowOf(web.getWebView()).getWebViewClient().shouldInterceptRequest(web.getWebView(), url);
    }
}
