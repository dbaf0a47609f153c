/*
 * Builds its three parts in code and routes every tap to an INavigationFooterView callback. Taps
 * before a callback is set are ignored. The callback also supplies the texts: the fixed label
 * once, when it is set, and the page text on each setCurrentPage call. setTheme only recolours and
 * may be called at any time. Failures are reported through ReaderManager instead of thrown.
 */
package com.sollario.feedapp.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.feedapp.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * The reader's footer: previous and next buttons either side of a label that opens the page
 * browser, with the current page under it.
 */
public class NavigationFooterView extends LinearLayout {
    private static final String TAG = "PS_" + NavigationFooterView.class.getSimpleName();

    private final ImageView mPrevButton;
    private final ImageView mNextButton;
    private final TextView mLabel;
    private final TextView mPageLabel;
    private INavigationFooterView mCallback;

    public NavigationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp converted to px, used around both arrow buttons.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        mPrevButton = new ImageView(context);
        mPrevButton.setImageResource(R.drawable.feed_ic_prev);
        mPrevButton.setContentDescription(getResources().getString(R.string.feed_action_prev));
        mPrevButton.setPadding(padding, padding, padding, padding);
        mPrevButton.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onPreviousButtonClick();
            }
        });

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setGravity(Gravity.CENTER);
        mLabel = new TextView(context);
        mPageLabel = new TextView(context);
        labels.addView(mLabel);
        labels.addView(mPageLabel);
        // The whole label column is the tap target, page line included.
        labels.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onFooterLabelClick();
            }
        });

        mNextButton = new ImageView(context);
        mNextButton.setImageResource(R.drawable.feed_ic_next);
        mNextButton.setContentDescription(getResources().getString(R.string.feed_action_next));
        mNextButton.setPadding(padding, padding, padding, padding);
        mNextButton.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onNextButtonClick();
            }
        });

        addView(mPrevButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 gives the labels all the room left between the two buttons.
        addView(labels, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(mNextButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setNavigationFooterViewCallback(INavigationFooterView callback) {
        try {
            mCallback = callback;
            // Read once here, so a later change to the callback's label needs another call. A null
            // callback is still stored, and the call on it throws and is reported.
            mLabel.setText(callback.getFooterLabel());
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * @param iconColor  colour of the buttons and labels, null to keep them
     * @param background background colour, null to keep it
     */
    public void setTheme(String iconColor, String background) {
        try {
            if (!TextUtils.isEmpty(iconColor)) {
                // Parsed before anything changes, so a bad string leaves every colour as it was,
                // background included.
                int color = Color.parseColor(iconColor);
                // SRC_IN tints the icon's shape and keeps its transparency.
                mPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mLabel.setTextColor(color);
                mPageLabel.setTextColor(color);
            }
            if (!TextUtils.isEmpty(background)) {
                setBackgroundColor(Color.parseColor(background));
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Shows the page under the label as "page / total".
     */
    public void setCurrentPage(int page) {
        try {
            if (mCallback != null) {
                // Page numbering is up to the callback. Example: getPageNumberString(3) returning
                // "3" with a total of 12 shows "3 / 12". Before a callback is set, the line stays
                // as it was.
                mPageLabel.setText(mCallback.getPageNumberString(page) + " / " + mCallback.getTotalPageCount());
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * The click methods are called from view click listeners, so they run on the UI thread.
     */
    public interface INavigationFooterView {
        String getPageNumberString(int page);

        int getTotalPageCount();

        String getFooterLabel();

        void onPreviousButtonClick();

        void onNextButtonClick();

        void onFooterLabelClick();
    }
}
