/*
 * Every host call passes through onMethodCall. Settings are always taken into the statics first.
 * The reader is then opened at once if the SDK is already running, or else after
 * ReaderManager.init reports success on the UI thread. Each path answers the channel's Result
 * once: success after the activity is started, or an error. Every call overwrites every static, so
 * a setting the host leaves out does not carry over from an earlier call.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.model.toolbar.TabAction;
import com.sollario.feedapp.model.toolbar.ToolbarHeader;
import com.sollario.feedapp.model.toolbar.ToolbarTheme;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plug-in the Flutter host talks to over its MethodChannel. The host's "openReader" call
 * starts the SDK if needed, takes the host's settings into the statics below (which
 * FlutterReaderContainerActivity reads) and opens the reader; the reader tells the host
 * "closeReader" over the same channel.
 */
public class ReaderPluginLauncher implements MethodChannel.MethodCallHandler {
    private static final String TAG = "PS_" + ReaderPluginLauncher.class.getSimpleName();

    /**
     * These public statics are written by takeSettings before each start and read by
     * FlutterReaderContainerActivity.
     */
    public static boolean showCloseAdButtonInReader;
    public static ToolbarTheme toolbarTheme;
    public static PSRadiusStyle headerRadius;
    public static ToolbarHeader readerHeader;
    public static ToolbarHeader articlePopOverHeader;
    public static boolean shouldShowDownloadOnReadDialogue;
    public static PSAdvert advert;
    /**
     * Set by the constructor, so if more than one launcher is built, the last one's channel wins.
     */
    public static MethodChannel channel;

    private final Application mApplication;

    public ReaderPluginLauncher(Application application, MethodChannel methodChannel) {
        mApplication = application;
        // Kept in a static so that the reader side can call the host without holding this
        // launcher.
        channel = methodChannel;
        channel.setMethodCallHandler(this);
    }

    /**
     * "openReader" takes a Map: apiKey; editionGuid (absent: the publication's newest edition);
     * toolbarTheme {toolbarColor, toolbarIconColor, bottombarIconColor}; readerHeader and
     * articlePopOverHeader, each a List of {tabname, type, value, iconColor}; headerRadius {topLeft,
     * topRight, bottomLeft, bottomRight} in px; advert {showTopBarAd, showBottomBarAd};
     * showCloseAdButtonInReader; shouldShowDownloadOnReadDialogue; pageType "popup" with popupId to
     * open that article over the edition. A setting left out is unset.
     * Answers success(true) once the reader is started, or error when the SDK does not start.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            if (!"openReader".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // Taken before the init branch so the settings are in place whichever path opens the
            // reader.
            takeSettings(call);
            // the loader exists only once an init has completed
            if (ReaderManager.getReaderLoader() != null) {
                openReader(call, result);
            } else {
                // The key is read only when init is still needed. A later call with a different
                // key does not start the SDK again.
                String apiKey = call.argument("apiKey");
                // The callback is moved onto the UI thread before the channel is answered or the
                // activity is started.
                ReaderManager.init(mApplication, apiKey, success -> PSThreadManager.getInstance().submitOnUiThread(() -> {
                    if (success) {
                        openReader(call, result);
                    } else {
                        result.error("init_failed", "The reader SDK did not start", null);
                    }
                }));
            }
        } catch (Exception e) {
            // This also catches a setting of the wrong type, such as a non-string colour, whose
            // cast in takeSettings throws.
            result.error("open_failed", e.toString(), null);
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    private void takeSettings(MethodCall call) {
        // Boolean.TRUE.equals makes an absent, null or non-boolean value read as false, with no
        // unboxing of null.
        showCloseAdButtonInReader = Boolean.TRUE.equals(call.argument("showCloseAdButtonInReader"));
        shouldShowDownloadOnReadDialogue = Boolean.TRUE.equals(call.argument("shouldShowDownloadOnReadDialogue"));

        Map<String, Object> theme = call.argument("toolbarTheme");
        toolbarTheme = theme == null ? null : new ToolbarTheme((String) theme.get("toolbarColor"), (String) theme.get("toolbarIconColor"), (String) theme.get("bottombarIconColor"));
        readerHeader = toHeader(call.argument("readerHeader"));
        articlePopOverHeader = toHeader(call.argument("articlePopOverHeader"));

        Map<String, Object> radius = call.argument("headerRadius");
        // Reset to null first so that leaving the map out clears the previous call's radius.
        headerRadius = null;
        if (radius != null) {
            headerRadius = new PSRadiusStyle();
            headerRadius.topLeft = toInt(radius.get("topLeft"));
            headerRadius.topRight = toInt(radius.get("topRight"));
            headerRadius.bottomLeft = toInt(radius.get("bottomLeft"));
            headerRadius.bottomRight = toInt(radius.get("bottomRight"));
        }

        Map<String, Object> ad = call.argument("advert");
        advert = null;
        if (ad != null) {
            advert = new PSAdvert();
            advert.showTopBarAd = Boolean.TRUE.equals(ad.get("showTopBarAd"));
            advert.showBottomBarAd = Boolean.TRUE.equals(ad.get("showBottomBarAd"));
        }
    }

    /**
     * Turns each map into a TabAction in list order. An empty list gives a header with no actions,
     * and an absent list gives null.
     */
    private static ToolbarHeader toHeader(List<Map<String, Object>> actions) {
        if (actions == null) {
            return null;
        }
        List<TabAction> tabActions = new ArrayList<>();
        for (Map<String, Object> action : actions) {
            tabActions.add(new TabAction((String) action.get("tabname"), (String) action.get("type"), (String) action.get("value"), (String) action.get("iconColor")));
        }
        return new ToolbarHeader(tabActions);
    }

    private static int toInt(Object value) {
        // Dart ints may arrive as Integer or Long, so any Number is narrowed with intValue.
        // Example: 12L becomes 12, while "12" or null becomes 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Makes FlutterReaderContainerActivity the SDK's reader and starts it. An asked-for edition goes
     * as an edition with only its guid; the activity fetches its pages. A popup article (pageType
     * "popup", popupId) opens over the edition.
     */
    private void openReader(MethodCall call, MethodChannel.Result result) {
        try {
            // Registered on every call so that readers the SDK opens on its own also use this
            // activity.
            ReaderManager.getInstance().getClassManager().setReaderActivity(FlutterReaderContainerActivity.class);

            String editionGuid = call.argument("editionGuid");
            ContentOptions options = new ContentOptions();
            options.layoutId = R.id.reader_container;
            // Any value other than "popup", including an absent one, becomes "normal".
            options.pageType = "popup".equals(call.argument("pageType")) ? "popup" : "normal";
            // Passed even when pageType is "normal". It stays null when the host sends no popupId.
            options.pageId = call.argument("popupId");
            Intent intent = new Intent(mApplication, FlutterReaderContainerActivity.class);
            // Needed because the start comes from the Application context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("contentoptions", options);
            // A null or empty guid adds no edition extra at all.
            if (!TextUtils.isEmpty(editionGuid)) {
                ReaderEdition edition = new ReaderEdition();
                edition.setId(editionGuid);
                // The cast selects the Parcelable overload of putExtra.
                intent.putExtra("arg_edition", (Parcelable) edition);
            }
            mApplication.startActivity(intent);
            // Answered as soon as startActivity returns, before the reader is on screen.
            result.success(true);
        } catch (Exception e) {
            result.error("open_failed", e.toString(), null);
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }
}
