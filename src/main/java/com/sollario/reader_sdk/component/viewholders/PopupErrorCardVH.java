/*
 * Error card for popup pages that passes the parent view and the refresh and dismiss listeners to
 * ErrorCardVH unchanged.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.ViewGroup;
import android.view.View;

/**
 * The error card of a popup article page.
 */
public class PopupErrorCardVH extends ErrorCardVH {

    public PopupErrorCardVH(ViewGroup parentView, View.OnClickListener onRefreshClicked, View.OnClickListener onDismissClicked) {
        super(parentView, onRefreshClicked, onDismissClicked);
    }
}
