/*
 * Floating action button configured from a menu item, which can be dragged and then animated back
 * to a recorded spot. setInitialPosition records the current coordinates and resetPosition
 * animates back to them over the system's long animation time read in init. setup applies the
 * current item state's colors and image, and updateImage loads a remote image into the button.
 * After a drag ends, the base class notification is passed on to an optional DragListener.
 */
package com.sollario.reader_sdk.component.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.widget.MovableFloatingActionButton;

public class PSMenuFAB extends MovableFloatingActionButton {
    private static final String TAG = PSMenuFAB.class.getSimpleName();

    /**
     * Optional; when null, drag completion is only handled by the base class.
     */
    public DragListener mListener;

    /**
     * Loaded once in init from the platform's long animation time and used as the reset animation
     * length.
     */
    private int mDuration;
    /**
     * Both stay 0 until setInitialPosition runs, so resetPosition before that moves the button to
     * 0, 0.
     */
    private float initialX;
    private float initialY;
    private PSConfigItem mFabConfig;

    public PSMenuFAB(Context context) {
        super(context);
    }

    public PSMenuFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSMenuFAB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
    Overridden methods
     */

    protected void init(Context context) {
        // Base setup runs first; only the duration lookup is added here.
        super.init(context);

        try {
            mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    protected void notifyDragComplete() {
        // The base class handles the drag end before the listener hears about it.
        super.notifyDragComplete();

        try {
            if(mListener != null) {
                mListener.notifyDragComplete();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Takes the current X and Y, including any earlier drag, as the spot resetPosition returns to.
     */
    public void setInitialPosition() {
        initialX = getX();
        initialY = getY();
    }

    /*
    Public methods
     */

    public float[] getInitialPosition() {
        // Returns a new two-element array each call, X first then Y.
        return new float[]{ initialX, initialY};
    }

    public void resetPosition() {
        try {
            this.animate().x(initialX).y(initialY).setDuration(mDuration).start();
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Setup FAB item
     * @param config the FAB configuration
     */
    public void setup(PSConfigItem config) {
        // A null config is ignored and keeps any earlier styling.
        if(config != null) {
            try {
                mFabConfig = config;

                PSConfigItemState currentState = mFabConfig.getCurrentConfigItemState();

                if(currentState != null) {
                    // A color value of 0 counts as unset, so the existing background tint and icon
                    // color are kept.
                    if(currentState.backgroundColor != 0) {
                        this.setBackgroundTintList(ColorStateList.valueOf(currentState.backgroundColor));
                    }

                    if(currentState.tintColor != 0) {
                        this.setColorFilter(currentState.tintColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    // The image is only loaded when the state has a non-empty URL.
                    if(!TextUtils.isEmpty(currentState.url)) {
                        updateImage(currentState.url);
                    }
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    public void updateImage(String imageUrl) {
        try {
            if(!TextUtils.isEmpty(imageUrl)) {
                // The URL is stored on the view before loading starts, so it is available under
                // tag_imageUrl while the image manager fetches it.
                this.setTag(R.id.tag_imageUrl, imageUrl);
                ReaderManager.getInstance().getImageManager().loadImage(this, imageUrl);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Interfaces
     */
    public interface DragListener {
        void notifyDragComplete();
    }
}
