/*
 * Web view for popup articles that falls back to a cached copy of the article when the device is
 * offline. It routes custom "infinity" links to an article interaction listener, opens web links
 * externally, and hides or shows the reader nav bar as the user scrolls. loadUrl reads the article
 * id and cache directory from the arguments, so checkArticleFolderExists finds nothing before it
 * runs. Scroll handling shares the mBlockScrollEvents flag with a delayed runnable that clears it.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.utilities.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public class PopupWebViewFragment extends WebViewFragment {

    /** Generics **/
    private static final String TAG = "PS_" + PopupWebViewFragment.class.getSimpleName();

    /** Bundle Constants **/
    public static final String ARGS_POPUP_CONTENT = "popupContent";
    /**
     * Argument keys read by loadUrl: the article id, and the cache directory that holds one folder
     * per article.
     */
    public static final String ARGS_POPUP_CONTENT_DIR = "popupContentDir";

    /** Extra Members **/
    protected String mArticleId;
    private PopupPageFragment.ArticleInteractionListener mArticleInteractionListener;
    protected ArrayList<String> mCacheFolder;

    /** Scroll handling **/
    protected boolean mBlockScrollEvents = false;
    /**
     * Posted with a 2500 ms delay after each nav bar toggle; clearing the flag lets the next
     * scroll change toggle the bar again.
     */
    protected Runnable mScrollListener = () -> {
        mBlockScrollEvents = false;
    };

    /**
     * True only when both the cache path and the article id are set and the cached Article.html
     * exists. The path is plain concatenation, so the cache path must end in a separator:
     * "/cache/" and "a1" give "/cache/a1/Article.html".
     */
    protected boolean checkArticleFolderExists() {
        try {
            if (!TextUtils.isEmpty(mCachePath)
                    && !TextUtils.isEmpty(mArticleId)) {
                File file = new File(mCachePath + mArticleId + "/Article.html");
                return file.exists();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return false;
    }

    @Override
    protected boolean overrideUrl(WebView view, Uri uri) {
        try {
            // Links with the infinity scheme are always consumed, even with an unknown host or no
            // listener; the host picks the share, print or text-to-speech request.
            if ("infinity".equalsIgnoreCase(uri.getScheme())) {
                String host = uri.getHost();
                //Check the action
                if ("share".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.share();
                    }
                } else if ("print".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.print();
                    }
                } else if ("texttospeech".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.textToSpeech();
                    }
                }
                return true;
            } else if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http") ||
                    uri.getScheme().equalsIgnoreCase("https"))) {
                // Plain http and https links go to an external ACTION_VIEW intent instead of
                // loading in this view, and are consumed. Other schemes, or any exception here,
                // fall through to the parent's handling.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return super.overrideUrl(view, uri);
    }

    public PopupPageFragment.ArticleInteractionListener getArticleInteractionListener() {
        return mArticleInteractionListener;
    }

    public void setArticleInteractionListener(PopupPageFragment.ArticleInteractionListener mArticleInteractionListener) {
        this.mArticleInteractionListener = mArticleInteractionListener;
    }

    @Override
    protected void loadUrl() {
        try {
            mArticleId = getArguments().getString(ARGS_POPUP_CONTENT);
            mCachePath = getArguments().getString(ARGS_POPUP_CONTENT_DIR);
            // The parent's load is used whenever the device is online or no cached article exists.
            // The local file is loaded only when the device is offline and a cached copy is
            // present.
            if (NetworkUtils.isConnected(mReaderManager.getApplicationContext()) || !checkArticleFolderExists()) {
                super.loadUrl();
            } else {
                // WebView must be driven from the UI thread, so when this runs off the main looper
                // the load is posted to the view.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mWebView.loadUrl("file://" + mCachePath + mArticleId + "/Article.html");
                } else {
                    mWebView.post(() -> mWebView.loadUrl("file://" + mCachePath + mArticleId + "/Article.html"));
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    protected void onWebViewScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        try {
            // Scroll changes are ignored while the flag is set. Moving down (scrollY above
            // oldScrollY) hides the nav bar, moving up shows it, and equal values do nothing. For
            // example, oldScrollY 100 to scrollY 140 hides the bar, and further changes are then
            // ignored until the delayed reset runs 2500 ms later.
            if (mWebView != null && !mBlockScrollEvents) {
                if (scrollY > oldScrollY) {
                    mBlockScrollEvents = true;
                    if (mReaderManager != null) {
                        Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                        mReaderManager.getActionManager().notify(action);

                        mHandler.postDelayed(mScrollListener, 2500);
                    }
                } else if (scrollY < oldScrollY) {
                    mBlockScrollEvents = true;
                    if (mReaderManager != null) {
                        Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        mReaderManager.getActionManager().notify(action);

                        mHandler.postDelayed(mScrollListener, 2500);
                    }
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        try {
            // Reaching the top through over-scroll always shows the nav bar, whatever the scroll
            // block flag holds.
            if (scrollY == 0) {
                if (mReaderManager != null) {
                    Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                    action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                    mReaderManager.getActionManager().notify(action);
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
