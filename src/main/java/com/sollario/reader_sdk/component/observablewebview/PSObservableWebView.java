/*
 * Passes a WebView's scroll and over-scroll notifications on to optional listeners. Each override
 * lets WebView handle the event first, then calls the registered callback, if there is one.
 */
package com.sollario.reader_sdk.component.observablewebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll and over-scroll events to callbacks.
 */
public class PSObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        /**
         * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt the
         * previous ones, in pixels.
         */
        void onScroll(int l, int t, int oldl, int oldt);
    }

    public interface OnOverScrolledCallback {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private OnOverScrolledCallback mOnOverScrolledCallback;

    /**
     * The context-and-attributes constructor is the one layout inflation calls.
     */
    public PSObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    public void setOnOverScrolledCallback(OnOverScrolledCallback callback) {
        mOnOverScrolledCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's own scroll handling is finished before listeners read
        // its state.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null)
            mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnOverScrolledCallback != null)
            mOnOverScrolledCallback.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
