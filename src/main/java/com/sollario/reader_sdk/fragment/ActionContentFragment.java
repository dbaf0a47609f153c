/*
 * Registers the fragment as an action listener for its whole created life, and by default handles
 * no action.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;

/**
 * A content fragment that observes the action manager from onCreate to onDestroy.
 */
public abstract class ActionContentFragment<T> extends BaseContentFragment<T> implements IActionListener {

    protected String mPageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so arguments and components are already set up when the
        // first action can arrive.
        mReaderManager.getActionManager().addObserver(this);
    }

    @Override
    public boolean handleAction(Action action) {
        // False means not handled; subclasses fall back to this for names they ignore.
        return false;
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy nulls the handlers, so no action reaches a half-destroyed
        // fragment.
        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }
}
