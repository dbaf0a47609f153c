/*
 * Static helpers the reader SDK shares: the debug flag, toasts from any thread, layout direction,
 * string and URL checks, dp conversion, activity liveness, double-page keys, list diffs and
 * default content options. Several helpers catch their own exceptions and report them through
 * ReaderManager instead of throwing. As a result, callers get a best-effort result (no toast, or a
 * partial map) rather than a crash.
 */
package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PSUtils
{
    /**
     * Becomes "PS_PSUtils"; it tags the ContentException reports sent from this class.
     */
    private static final String TAG = "PS_" + PSUtils.class.getSimpleName();

    /**
     * Joins the two values of a double page, e.g. two page ids.
     */
    private static final String SEPARATOR = "{|}";

    public static boolean isDebug()
    {
        return Consts.isDebug;
    }

    public static void displayToast(Context context, String message)
    {
        displayToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Safe from any thread: the toast is shown on the UI thread.
     */
    public static void displayToast(final Context context, final String message, final int duration)
    {
        try
        {
            // Any exception from building or posting the toast is not rethrown. It is wrapped in a
            // ContentException and passed to ReaderManager.reportError, so the caller continues
            // without a toast.
            Runnable show = () -> Toast.makeText(context, message, duration).show();
            if (PSThreadManager.isOnUiThread())
                show.run();
            else
                PSThreadManager.getInstance().submitOnUiThread(show);
        }
        catch (Exception e)
        {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    public static int getLayoutDirectionFromConfigSetting(boolean isRightToLeft)
    {
        return isRightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    public static boolean isValidUrl(String url)
    {
        return URLUtil.isNetworkUrl(url);
    }

    public static boolean isValidString(String value)
    {
        // Rejects null, "" and text made only of whitespace such as "  ". The first check keeps
        // trim() from running on null.
        return !TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim());
    }

    public static int dpToPx(int dp)
    {
        // Uses the system display density rather than a context's. For example, 16 dp at density
        // 2.0 gives 32 px; Math.round rounds fractional results to the nearest pixel.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @return true when the context is gone or is (or wraps) an activity that is finishing or destroyed
     */
    public static boolean isDestroyed(Context context)
    {
        // Unwraps ContextWrapper layers, such as a themed wrapper, until an Activity or a
        // non-wrapper is reached. The loop stops at an Activity because Activity itself extends
        // ContextWrapper.
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity))
            current = ((ContextWrapper) current).getBaseContext();

        if (current instanceof Activity)
            return ((Activity) current).isFinishing() || ((Activity) current).isDestroyed();

        // Reached for null and for any non-activity context, such as the application. Null counts
        // as destroyed; a live application context does not.
        return context == null;
    }

    public static String insertSeparator(String first, String second)
    {
        // String concatenation turns a null argument into the text "null".
        return first + SEPARATOR + second;
    }

    /**
     * Compares two lists position by position.
     *
     * @return each position whose item changed, mapped to the new item (null where the new list is shorter)
     */
    public static Map<Integer, Object> getDifference(List<?> oldItems, List<?> newItems)
    {
        // Both lists are indexed up to the longer size. For example, old [a, b, c] and new [a, x]
        // give {1: x, 2: null}. An item that is null in the new list is recorded the same way as a
        // position past its end.
        Map<Integer, Object> difference = new HashMap<>();
        try
        {
            int size = Math.max(oldItems.size(), newItems.size());
            for (int i = 0; i < size; i++)
            {
                Object oldItem = i < oldItems.size() ? oldItems.get(i) : null;
                Object newItem = i < newItems.size() ? newItems.get(i) : null;
                if (!Objects.equals(oldItem, newItem))
                    difference.put(i, newItem);
            }
        }
        catch (Exception e)
        {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }

        return difference;
    }

    /**
     * Options for the publication, with today as the date filter (dd/MM/yy, as the archive sends it).
     */
    public static ContentOptions createDefaultPublicationContentOptions(String publicationGuid)
    {
        ContentOptions options = new ContentOptions();
        options.uniqueId = publicationGuid;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so the server receives
        // the same pattern everywhere.
        options.date = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(new Date());
        return options;
    }
}
