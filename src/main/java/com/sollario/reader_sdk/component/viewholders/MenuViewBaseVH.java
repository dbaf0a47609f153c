/*
 * Styles menu rows from a shared base. Binding a PSConfigItemState calls the height, background
 * and border hooks in that order and then stores the state on the item view under
 * R.id.tag_itemConfig. Recycling clears that tag. The constructors keep the menu settings and the
 * display density; this class itself never reads them. The header subclass calls super first when
 * binding, so this base styling runs before its own.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Base class for all menu view holders to use
 */
public class MenuViewBaseVH extends BaseRecyclerViewVH {

    private final static String TAG = MenuViewBaseVH.class.getSimpleName();

    /**
     * Pixels per dp, taken from the item view's display metrics; on a screen with density 2.0, 48
     * dp becomes 96 px.
     */
    protected float mScreenDensity;
    protected PSConfigMenuSettings mSettings;

    public MenuViewBaseVH(View itemView, PSConfigMenuSettings settings) {
        super(itemView);
        try {
            mSettings = settings;
            mScreenDensity = itemView.getContext().getResources().getDisplayMetrics().density;
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Same as the two-argument constructor, but it also hands the click listener to the base
     * class, so onClick can forward it.
     */
    public MenuViewBaseVH(View itemView, View.OnClickListener listener, PSConfigMenuSettings settings) {
        super(itemView, listener);
        try {
            mSettings = settings;
            mScreenDensity = itemView.getContext().getResources().getDisplayMetrics().density;
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void bindDataToViewHolder(Object data, int pos){
        try {
            // Any other data, including null, leaves the view untouched and keeps the tag it
            // already has.
            if (data instanceof PSConfigItemState) {
                //Apply to base
                PSConfigItemState state = (PSConfigItemState) data;
                // An exception thrown by an override that lacks its own catch skips the later
                // steps and the tag, and the catch below reports it.
                applyHeight(state);
                applyBackground(state);
                applyBorder(state);

                //Set data again
                itemView.setTag(R.id.tag_itemConfig, state);
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void recycleViewHolder() {
        // Does not call super, whose body is empty; clearing the tag means a recycled view no
        // longer carries the previous row's state.
        try {
            //Clear data
            itemView.setTag(R.id.tag_itemConfig, null);
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Paints the whole item view in the state's colour; a null state keeps the current background.
     */
    protected void applyBackground(PSConfigItemState state){
        //Set background
        if (state != null) {
            try {
                itemView.setBackgroundColor(state.backgroundColor);
            }catch (Exception ex){
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                        TAG);
                contentException.setInternalException(ex);
                ReaderManager.getInstance().reportError(contentException);
            }
        }
    }

    /**
     * Reads the current layout params and sets them back unchanged, so the state has no effect
     * here. The cast expects RecyclerView params; any other type, or null params, ends in the
     * catch.
     */
    protected void applyHeight(PSConfigItemState state){
        try {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            itemView.setLayoutParams(layoutParams);
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Draws nothing by default; subclasses override it to add a border.
     */
    protected void applyBorder(PSConfigItemState state) {
        //No border by default
    }
}
