/*
 * Builds a nav bar row from config: left item views, then a middle slot that takes the remaining
 * width and holds the title or a search field, then right item views. An item with an image URL
 * becomes an ImageView, otherwise a TextView. A tapped item with an action hands a new Action to
 * the action manager. setup rebuilds the whole bar and must run before addSearchTitle, which needs
 * the middle slot.
 */
package com.sollario.reader_sdk.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.List;

/**
 * A header or footer bar built from a PSConfigNavigationBar: left buttons, the title (or a search
 * field) and right buttons. A tapped button sends a copy of its action through the action manager.
 */
public class NavigationBarView extends LinearLayout {

    private static final String TAG = "PS_" + NavigationBarView.class.getSimpleName();

    private FrameLayout mMiddle;
    private EditText mSearchTitle;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(PSConfigNavigationBar config) {
        try {
            // Clears the previous build so setup can run again. The search field goes with it and
            // must be added again.
            removeAllViews();
            mSearchTitle = null;
            // Colour 0 means unset and keeps the current background.
            if (config != null && config.backgroundColor != 0) {
                setBackgroundColor(config.backgroundColor);
            }
            addItems(config != null && config.items != null ? config.items.left : null);
            mMiddle = new FrameLayout(getContext());
            // Width 0 with weight 1 gives the middle all the space the items leave, which pushes
            // the right items to the end.
            addView(mMiddle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            if (config != null && config.title != null) {
                mMiddle.addView(createItemView(config.title));
            }
            addItems(config != null && config.items != null ? config.items.right : null);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Puts a search field, in the title's colour, in place of the title. Its search key sends
     * DO_SEARCH with the term as QUERY (nothing for an empty term).
     */
    public void addSearchTitle() {
        try {
            // Null when the config had no title; the field then keeps EditText's default colours.
            View title = mMiddle.getChildAt(0);
            mMiddle.removeAllViews();
            mSearchTitle = new EditText(getContext());
            if (title instanceof TextView) {
                mSearchTitle.setTextColor(((TextView) title).getCurrentTextColor());
                // Keeps the colour but caps the alpha: opaque black 0xFF000000 becomes 0x99000000,
                // about 60% opacity.
                mSearchTitle.setHintTextColor(((TextView) title).getCurrentTextColor() & 0x99FFFFFF);
            }
            mSearchTitle.setHint(R.string.search_hint);
            mSearchTitle.setSingleLine(true);
            mSearchTitle.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mSearchTitle.setOnEditorActionListener((view, actionId, event) -> {
                // Searches on the IME search action, or on any key-down event such as a hardware
                // Enter.
                boolean search = actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN);
                if (search && !TextUtils.isEmpty(view.getText())) {
                    Action action = new Action(Action.ActionName.DO_SEARCH, TAG);
                    action.addParam(Action.ActionParam.QUERY, view.getText().toString());
                    ReaderManager.getInstance().getActionManager().notify(action);
                }
                // Always consumes the event, so the keyboard's default handling never runs, even
                // for an empty term.
                return true;
            });
            mMiddle.addView(mSearchTitle, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * @return the search field, or null when the bar has none
     */
    public TextView getSearchTitle() {
        return mSearchTitle;
    }

    private void addItems(List<PSConfigItem> items) {
        if (items != null) {
            for (PSConfigItem item : items) {
                // An item with no current state is skipped entirely.
                PSConfigItemState state = item.getCurrentConfigItemState();
                if (state != null) {
                    // Image items get a fixed width of navbar_height; text items wrap their
                    // content.
                    addView(createItemView(state), new LayoutParams(TextUtils.isEmpty(state.url) ? LayoutParams.WRAP_CONTENT : getResources().getDimensionPixelSize(R.dimen.navbar_height), LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    private View createItemView(PSConfigItemState state) {
        View view;
        if (!TextUtils.isEmpty(state.url)) {
            ImageView image = new ImageView(getContext());
            if (state.tintColor != 0) {
                image.setColorFilter(state.tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            image.setTag(R.id.tag_imageUrl, state.url);
            ReaderManager.getInstance().getImageManager().loadImage(image, state.url);
            view = image;
        } else {
            TextView text = new TextView(getContext());
            text.setText(state.label);
            text.setTextColor(state.textColor);
            // -1 keeps the default size; setTextSize takes other values as sp.
            if (state.fontSize != -1) {
                text.setTextSize(state.fontSize);
            }
            // Only the strings center and end change the alignment; anything else, null included,
            // aligns to the start.
            int horizontal = "center".equals(state.mTextAlignment) ? Gravity.CENTER_HORIZONTAL : "end".equals(state.mTextAlignment) ? Gravity.END : Gravity.START;
            text.setGravity(Gravity.CENTER_VERTICAL | horizontal);
            view = text;
        }
        // The label also serves as content description, so image-only items still have a readable
        // name.
        view.setContentDescription(state.label);
        int padding = getResources().getDimensionPixelSize(R.dimen.double_offset);
        view.setPadding(padding, padding, padding, padding);
        if (state.backgroundColor != 0) {
            view.setBackgroundColor(state.backgroundColor);
        }
        if (state.action != null) {
            // A new Action is built from the configured one on every tap. Items without an action
            // are not clickable.
            view.setOnClickListener(v -> ReaderManager.getInstance().getActionManager().notify(new Action(state.action)));
        }
        return view;
    }
}
