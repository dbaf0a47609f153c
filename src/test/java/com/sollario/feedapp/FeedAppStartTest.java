/*
 * An end-to-end start test. It creates the launcher on a recording channel, sends the host's
 * "openReader" with header, advert and theme settings, and builds the activity from the intent the
 * launcher recorded. It waits until pages and the bottom advert close button appear, checks the
 * captured screen text, and destroys the activity. Only then is the single "closeReader" call back
 * to the host checked.
 */
package com.sollario.feedapp;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.reader_sdk.ScreenCapture;
import com.sollario.reader_sdk.SdkTestEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Start S2: the Flutter host stand-in hands its settings to ReaderPluginLauncher ("openReader"),
 * the launcher starts the SDK against the stand-in server and opens FlutterReaderContainerActivity
 * on an edition; what the screen shows goes to target/start/s2-reader.png (+ .txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FeedAppStartTest {
    /**
     * The edition sent to the launcher; the closeReader arguments must carry it back.
     */
    private static final String EDITION = "5a3d7c10-0000-4000-8000-00000e001000";

    @Test
    public void hostOpensTheFeedReader() throws Exception {
        // Same order as setUp in FlutterReaderContainerActivityTest: server first, then a reset
        // SDK, and only then the launcher.
        SdkTestEnvironment.startServer();
        SdkTestEnvironment.resetSdk();
        List<String> hostCalls = new ArrayList<>();
        // Records each call the launcher makes to the host as "method arguments". Only closeReader
        // is expected, after the activity is destroyed.
        MethodChannel channel = new MethodChannel((call, result) -> hostCalls.add(call.method + " " + call.arguments));
        // The launcher is kept only through the channel it is built with, and callHost reaches it
        // there.
        new ReaderPluginLauncher(app(), channel);

        // Six header buttons plus the key, edition and theme. The extra keys round the header's
        // bottom corners by 24, turn on both advert bars and allow the close-ad buttons.
        Map<String, Object> settings = FlutterReaderContainerActivityTest.settings(EDITION, "Prev", "Next", "TextSize", "Bookmark", "Share");
        Map<String, Object> radius = new HashMap<>();
        radius.put("bottomLeft", 24);
        radius.put("bottomRight", 24);
        settings.put("headerRadius", radius);
        Map<String, Object> advert = new HashMap<>();
        advert.put("showTopBarAd", true);
        advert.put("showBottomBarAd", true);
        settings.put("advert", advert);
        settings.put("showCloseAdButtonInReader", true);

        // True means the key was accepted and an activity intent was started; callHost blocks
        // until the channel answers.
        assertEquals(true, FlutterReaderContainerActivityTest.callHost(channel, "openReader", settings));

        // the activity the launcher started, as the system would start it
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Robolectric only records started intents, so the activity is built from that intent.
        // setup() drives it through create, start and resume.
        ActivityController<FlutterReaderContainerActivity> controller = Robolectric.buildActivity(FlutterReaderContainerActivity.class, intent).setup();
        FlutterReaderContainerActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.reader_pager);
        View bottomClose = activity.findViewById(R.id.ad_view_footer_closeButton);
        // Pages and adverts arrive asynchronously, so the screen is captured only after the pager
        // has pages and the bottom close button is visible.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0 && bottomClose.getVisibility() == View.VISIBLE);

        String texts = ScreenCapture.write(activity, new File("target/start/s2-reader.png"));
        // "1 / 4" is the footer on the first of four pages. Passing the texts as the message shows
        // everything captured when the check fails.
        assertTrue(texts, texts.contains("1 / 4") && texts.contains("Advert") && texts.contains("Text size"));

        // Destroying the activity is what sends closeReader to the host.
        controller.pause().stop().destroy();
        assertEquals(1, hostCalls.size());
        // The arguments print as a map, so the edition appears as "editionguid=" followed by its
        // value.
        assertTrue(hostCalls.get(0), hostCalls.get(0).startsWith("closeReader") && hostCalls.get(0).contains("editionguid=" + EDITION));
    }
}
