/*
 * Serves as a base RecyclerView holder that forwards clicks to an optional listener and defines
 * two empty hooks, bindDataToViewHolder and recycleViewHolder, for subclasses to fill in.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.OnClickedIndexListener;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class BaseRecyclerViewVH extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = BaseRecyclerViewVH.class.getSimpleName();
    /**
     * Null when the one-argument constructor is used, and onClick then does nothing.
     */
    private View.OnClickListener mClickListener;

    public BaseRecyclerViewVH(View itemView) {
        super(itemView);
    }

    public BaseRecyclerViewVH(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.mClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        try {
            // An OnClickedIndexListener also receives the holder's adapter position, which can be
            // RecyclerView.NO_POSITION (-1) if the item was removed before the click was handled.
            if (mClickListener instanceof OnClickedIndexListener) {
                ((OnClickedIndexListener) mClickListener).onClick(v, getAdapterPosition());
            } else if (mClickListener != null) {
                mClickListener.onClick(v);
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /*
        Override in subclasses
     */

    public void bindDataToViewHolder(Object data, int pos){
        //Empty by default
    }

    /**
     * Empty here; subclasses reset their views in it.
     */
    public void recycleViewHolder(){
        //Empty by default
    }

}
