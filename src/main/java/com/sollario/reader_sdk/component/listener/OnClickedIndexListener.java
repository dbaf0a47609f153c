/*
 * Subclasses implement only the two-argument onClick. When set on any view inside a RecyclerView
 * row, a plain click climbs to that row and passes its adapter position together with the clicked
 * view.
 */
package com.sollario.reader_sdk.component.listener;

import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A click listener that also gets the adapter position of the clicked list item.
 */
public abstract class OnClickedIndexListener implements View.OnClickListener
{
    public abstract void onClick(View view, int index);

    /**
     * A plain click finds the position of the item that holds the view, or -1 outside a RecyclerView.
     */
    @Override
    public void onClick(View view)
    {
        View item = view;
        ViewParent parent = item.getParent();
        // Stops once the parent is the RecyclerView, leaving item as the row: a button inside a
        // LinearLayout inside the row climbs twice. A detached view has a null parent, fails
        // instanceof and gets NO_POSITION.
        while (parent instanceof View && !(parent instanceof RecyclerView))
        {
            item = (View) parent;
            parent = item.getParent();
        }

        onClick(view, parent instanceof RecyclerView ? ((RecyclerView) parent).getChildAdapterPosition(item) : RecyclerView.NO_POSITION);
    }
}
