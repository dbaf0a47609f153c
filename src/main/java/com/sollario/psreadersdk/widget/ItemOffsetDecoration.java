/*
 * Gives every item the same padding on all four sides, whatever its position.
 */
package com.sollario.psreadersdk.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces list and grid items. Without the edge, each side gets half the offset, so two
 * neighbours are one full offset apart.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int mHorizontalOffset;
    private final int mVerticalOffset;

    public ItemOffsetDecoration(int horizontalOffset, int verticalOffset, boolean includeEdge) {
        mHorizontalOffset = includeEdge ? horizontalOffset : horizontalOffset / 2;
        // With includeEdge each side keeps the full offset: 16 px gives 16 at the list edge and 32
        // between neighbours. Without it 16 gives 8 and 16, and an odd 15 gives 7 and 14.
        mVerticalOffset = includeEdge ? verticalOffset : verticalOffset / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHorizontalOffset, mVerticalOffset, mHorizontalOffset, mVerticalOffset);
    }
}
