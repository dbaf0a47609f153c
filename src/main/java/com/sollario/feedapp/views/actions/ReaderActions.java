/*
 * Wraps the icon and label resource ids a toolbar button starts with into one immutable State.
 */
package com.sollario.feedapp.views.actions;

/**
 * How a toolbar value's button looks.
 */
public class ReaderActions {
    public final State defaultState;

    public ReaderActions(int icon, int label) {
        // Both ids go straight into defaultState; nothing checks them.
        defaultState = new State(icon, label);
    }

    public static class State {
        /**
         * Drawable resource id, 0 where the button shows its label instead.
         */
        public final int icon;
        /**
         * String resource id.
         */
        public final int label;

        public State(int icon, int label) {
            this.icon = icon;
            this.label = label;
        }
    }
}
