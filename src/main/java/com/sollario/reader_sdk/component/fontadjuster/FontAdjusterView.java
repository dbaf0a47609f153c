/*
 * Builds a centred row of three text views: a smaller button, the current size and a larger
 * button. On each tap it reads the stored size, moves it by STEP within MIN_SIZE and MAX_SIZE,
 * saves it, rewrites the middle label and sends the change through ReaderManager's action manager.
 * The preference is the only state. The label reads it once when the view is built and is
 * rewritten after every change, so an edit made elsewhere shows only after the next tap here.
 */
package com.sollario.reader_sdk.component.fontadjuster;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Smaller and larger buttons for the popup article text size. The size is the one
 * PopupPageFragment keeps (file "user_preferences", key "article_text_size_key", e.g. "26px");
 * each change is saved and sent as TEXT_SIZE_CHANGED, so every open popup applies it.
 */
public class FontAdjusterView extends LinearLayout {
    private static final String TAG = "PS_" + FontAdjusterView.class.getSimpleName();
    /**
     * Same px units as the stored string. From the default 26 it takes 11 taps to reach 48 and 6
     * taps to reach 14.
     */
    private static final int STEP = 2;
    private static final int MIN_SIZE = 14;
    private static final int MAX_SIZE = 48;

    private final TextView mSizeLabel;

    public FontAdjusterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels; at density 3.0 this is 36 px, and the cast drops any fraction.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        TextView smaller = new TextView(context);
        smaller.setText(R.string.feed_fontadjuster_smaller);
        smaller.setPadding(padding, padding, padding, padding);
        smaller.setOnClickListener(view -> changeTextSize(-STEP));
        mSizeLabel = new TextView(context);
        mSizeLabel.setText(getTextSize());
        TextView larger = new TextView(context);
        larger.setText(R.string.feed_fontadjuster_larger);
        larger.setPadding(padding, padding, padding, padding);
        larger.setOnClickListener(view -> changeTextSize(STEP));

        addView(smaller);
        addView(mSizeLabel);
        addView(larger);
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    private String getTextSize() {
        return getPreferences().getString("article_text_size_key", "26px");
    }

    private void changeTextSize(int delta) {
        try {
            // "26px" parses to 26, and a bare "30" also works. Anything else, such as "large",
            // throws NumberFormatException, and the catch reports it without saving, relabelling
            // or notifying.
            int size = Integer.parseInt(getTextSize().replace("px", "").trim());
            // Clamps after stepping: 48 plus 2 stays 48, and 15 minus 2 becomes 14. At a bound the
            // unchanged value is still saved and sent.
            size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size + delta));
            String value = size + "px";
            // Written before the action goes out, so a receiver that reads the preference gets the
            // new size.
            getPreferences().edit().putString("article_text_size_key", value).commit();
            mSizeLabel.setText(value);

            // PAGE_GUID names the sender; no popup has this id, so every popup applies the size
            Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, TAG);
            action.setForceNotify(true);
            ReaderManager.getInstance().getActionManager().notify(action);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }
}
