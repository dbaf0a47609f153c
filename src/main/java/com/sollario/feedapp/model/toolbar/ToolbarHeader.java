/*
 * Wraps the given list without copying it, so later changes to that list show through getActions.
 */
package com.sollario.feedapp.model.toolbar;

import java.util.List;

/**
 * The buttons the host wants on the right of the reader's toolbar, in order.
 */
public class ToolbarHeader {
    private final List<TabAction> mActions;

    public ToolbarHeader(List<TabAction> actions) {
        mActions = actions;
    }

    public List<TabAction> getActions() {
        return mActions;
    }
}
