/*
 * The constructor builds the three children once, and each applyConfig refills them. applyConfig
 * sets the height, background colour, logo and buttons from a ToolbarModel, and addItems turns
 * each ToolbarItemModel into an icon view or a text view. The click listener is read at tap time,
 * so it may be set before or after applyConfig. A throw anywhere in applyConfig is reported
 * through ReaderManager, and whatever was applied before the throw stays.
 */
package com.sollario.feedapp.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sollario.feedapp.R;
import com.sollario.feedapp.models.toolbar.ToolbarItemModel;
import com.sollario.feedapp.models.toolbar.ToolbarModel;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.List;

/**
 * A Toolbar laid out from a ToolbarModel: left buttons, a centred logo, right buttons. Each button
 * carries its ToolbarItemModel as tag and reports taps to the item click listener.
 */
public class CustomToolbar extends Toolbar {
    private static final String TAG = "PS_" + CustomToolbar.class.getSimpleName();

    private final LinearLayout mLeftItems;
    private final LinearLayout mRightItems;
    private final ImageView mLogo;
    private OnItemClickListener mItemClickListener;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Zero insets let the left buttons start at the edge instead of after Toolbar's default
        // inset.
        setContentInsetsRelative(0, 0);
        mLeftItems = new LinearLayout(context);
        mRightItems = new LinearLayout(context);
        mLogo = new ImageView(context);
        mLogo.setAdjustViewBounds(true);
        // Gravity in Toolbar.LayoutParams places each child: left buttons at the start, the logo
        // in the centre, right buttons at the end.
        addView(mLeftItems, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        addView(mLogo, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(mRightItems, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * @param natural true for the natural height, false for the taller home height
     */
    public void applyConfig(ToolbarModel config, boolean natural) {
        try {
            float density = getResources().getDisplayMetrics().density;
            // Heights are in dp. Example: naturalHeight 56 at density 2.75 gives 154 px.
            int height = natural ? config.naturalHeight : config.homeHeight;
            if (height > 0) {
                // Needs layout params already set by a parent. Without them this throws, and the
                // rest of the config is skipped.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = (int) (height * density);
                setLayoutParams(params);
            }
            // Cleared so that only the centred logo shows in the middle.
            setTitle(null);

            if (!TextUtils.isEmpty(config.backgroundColor)) {
                // mutate keeps the shared drawable (and its corner radii) as it is for others
                Drawable background = getBackground() != null ? getBackground().mutate() : null;
                // Only the layer with id toolbarCurveDrawable is recoloured, which keeps its
                // shape. Any other background is replaced by a flat colour.
                Drawable curve = background instanceof LayerDrawable ? ((LayerDrawable) background).findDrawableByLayerId(R.id.toolbarCurveDrawable) : null;
                if (curve instanceof GradientDrawable) {
                    ((GradientDrawable) curve).setColor(Color.parseColor(config.backgroundColor));
                } else {
                    setBackgroundColor(Color.parseColor(config.backgroundColor));
                }
            }

            // An empty logo leaves whatever image was loaded before.
            if (!TextUtils.isEmpty(config.logo) && ReaderManager.getInstance() != null) {
                mLogo.setTag(R.id.tag_imageUrl, config.logo);
                ReaderManager.getInstance().getImageManager().loadImage(mLogo, config.logo);
            }

            // A bad colour string makes parseColor throw, so an earlier side may already be
            // rebuilt when the later one is not.
            addItems(mLeftItems, config.leftItems, config.buttonColor);
            addItems(mRightItems, config.rightItems, config.buttonColor);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    private void addItems(LinearLayout container, List<ToolbarItemModel> items, String buttonColor) {
        // Cleared first so that repeated applyConfig calls replace the buttons instead of adding
        // to them.
        container.removeAllViews();
        if (items == null) {
            return;
        }
        // 8 dp of padding on every side of each button.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (ToolbarItemModel item : items) {
            String colorString = !TextUtils.isEmpty(item.iconColor) ? item.iconColor : buttonColor;
            // The item's own colour comes first, then the toolbar's button colour, then white.
            // Example: iconColor null and buttonColor "#000000" gives black.
            int color = !TextUtils.isEmpty(colorString) ? Color.parseColor(colorString) : Color.WHITE;
            View button;
            // A non-zero icon wins. label and toolbarText are then used only for the content
            // description.
            if (item.icon != 0) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(item.icon);
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                button = icon;
            } else {
                TextView text = new TextView(getContext());
                if (item.label != 0) {
                    text.setText(item.label);
                } else {
                    text.setText(item.toolbarText);
                }
                text.setTextColor(color);
                text.setGravity(Gravity.CENTER);
                button = text;
            }
            // Uses the same label-or-text rule as the text buttons, so icon buttons are announced
            // too.
            button.setContentDescription(item.label != 0 ? getResources().getString(item.label) : item.toolbarText);
            button.setPadding(padding, padding, padding, padding);
            button.setTag(item);
            // The listener field is read at tap time, and the tag gives back the same model
            // object.
            button.setOnClickListener(view -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(view, (ToolbarItemModel) view.getTag());
                }
            });
            container.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ToolbarItemModel item);
    }
}
