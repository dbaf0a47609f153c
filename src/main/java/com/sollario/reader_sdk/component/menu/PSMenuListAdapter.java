/*
 * Maps each PSConfigItemState in the base adapter's list to a row. The one state that is the
 * object given to setHeader gets the header layout and every other state gets the item layout.
 * PSMenuHelper.updateAdapter sets the header and the list together so the two stay in step.
 */
package com.sollario.reader_sdk.component.menu;

import android.view.View;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.viewholders.MenuViewBaseVH;
import com.sollario.reader_sdk.component.viewholders.MenuViewHeaderVH;

/**
 * The menu's rows, one per item state. The header's state gets the header row layout.
 */
public class PSMenuListAdapter extends BaseRecyclerViewAdapter<PSConfigItemState, MenuViewBaseVH> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final PSConfigMenuSettings mSettings;
    private PSConfigItemState mHeader;

    public PSMenuListAdapter(View.OnClickListener itemClickListener, PSConfigMenuSettings settings) {
        super(itemClickListener);
        mSettings = settings;
    }

    public void setHeader(PSConfigItemState header) {
        mHeader = header;
    }

    @Override
    public int getItemViewType(int position) {
        // Compared with ==, so only the very object passed to setHeader counts as a header. An
        // equal but separate state, or every row when mHeader is null, gets TYPE_ITEM.
        return mHeader != null && mList.get(position) == mHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getLayout(int viewType) {
        return viewType == TYPE_HEADER ? R.layout.ui_menu_header : R.layout.ui_menu_item;
    }

    /**
     * Header and item rows both show a styled title.
     */
    @Override
    protected MenuViewBaseVH getViewHolder(View view, int viewType) {
        // Both view types get the same holder class with the shared click listener and menu
        // settings; only the inflated layout differs.
        return new MenuViewHeaderVH(view, mItemClickListener, mSettings);
    }
}
