/*
 * Shows a popup article in a child web view fragment and connects it to the reader's action bus
 * for text size, text-to-speech, printing and sharing. loadContent fetches a page group and moves
 * to the UI thread, where loadWebView rewrites the HTML body, injects a text-size script and
 * installs a PopupWebViewFragment with listeners for loading, sharing, printing and speech. The
 * text size is kept in shared preferences; when the page's script reports a new size it is saved
 * and broadcast as an action, and other popup fragments apply it in handleAction. Printing renders
 * the body in a separate off-screen WebView, and speech strips the body to plain text before
 * sending a TTS_SPEAK action. Caught exceptions are wrapped in a ContentException and reported
 * through ReaderManager, or passed to onPageLoadFailed while loading, rather than rethrown.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.component.viewholders.PopupErrorCardVH;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.utilities.FileManipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Abstract popup page whose layout holds a container that receives the child web view fragment. It
 * reports its page type as "popup", and its unique id is the edition GUID of the current page.
 */
public abstract class PopupPageFragment extends PageFragment {
    private static final String TAG = "PS_" + PopupPageFragment.class.getSimpleName();
    /**
     * Print-time style and the script that injects it. Both are reset at the start of every
     * doWebViewPrint call and read later by that print's asynchronous onPageFinished callback.
     */
    private String cssString, jsString;
    /**
     * Holds the off-screen print WebView from the moment it starts loading until its print job has
     * been created, and is then set back to null.
     */
    private WebView mTempWebView;
    /**
     * Set once this fragment has sent a TTS_SPEAK action. onPause checks it to decide whether to
     * send a matching TTS_STOP.
     */
    private boolean mHasTTS = false;

    /**
     * Found in setupViews; loadWebView replaces its child fragment by the same id, and
     * onPageContentLoaded makes it visible.
     */
    protected ViewGroup mWebViewContainer;
    /**
     * A new instance is created on every loadWebView call. It is null until the first page group
     * has been delivered, which is why every caller checks it first.
     */
    protected PopupWebViewFragment mWebViewFragment;

    /**
     * Swaps the speak button image inside the loaded page to a pause or a speech icon, depending
     * on isSpeaking. handleAction calls it for TTS_ICONCHANGE. The work is posted to the WebView,
     * so evaluateJavascript runs on the view's thread. The WebView is fetched again inside the
     * runnable because the child fragment may have dropped its view by the time the runnable runs.
     */
    private void onTextToSpeechStatusChanged(final boolean isSpeaking) {
        try {
            if (usable() && mWebViewFragment != null && mWebViewFragment.getWebView() != null) {
                mWebViewFragment.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebView webView = mWebViewFragment.getWebView();
                            if (webView != null) {
                                // The script looks up the element with id btnSpeakAloud. If the
                                // page has no such element, the error stays inside the page's
                                // script and nothing reaches the Java side.
                                webView.evaluateJavascript(
                                        "(function() { " +
                                                (isSpeaking ? "document.getElementById(\"btnSpeakAloud\").src = \"https://media.example/managedservice/assets/icon_pause.png\";" : "document.getElementById(\"btnSpeakAloud\").src = \"https://media.example/managedservice/assets/icon_speech.png\";") +
                                                " })();"
                                        , null);
                            }
                        } catch (Exception e) {
                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            ce.setInternalException(e);
                            ReaderManager.getInstance().reportError(ce);
                        }
                    }
                });
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public String getContentEndpoint(BaseContent content) {
        // The endpoint for a popup is simply the URL carried by the content object.
        return content.getUrl();
    }

    @Override
    public int getLayout() {
        return R.layout.pspopup_page_fragment;
    }

    @Override
    public void loadContent() {
        try {
            loadContent(new IContentManager.IContentListener<PageGroup>() {
                @Override
                public void failed(ContentException e) {
                    try {
                        onPageLoadFailed(e);
                    } catch (Exception e1) {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e1);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }

                @Override
                public void deliverContent(final PageGroup content) {
                    try {
                        PSThreadManager.getInstance().submitOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadWebView(content);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while the load is being started takes the same failure path as
            // an asynchronous failure.
            onPageLoadFailed(e);
        }
    }

    /**
     * Inserts a script taken from an asset just before the closing "</body></html>", after
     * replacing its [[FONTSIZE]] placeholder with the saved size. The body is returned unchanged
     * when it is empty, when the fragment is not usable, or when it does not end exactly with that
     * closing pair; trailing whitespace is enough to skip the insertion.
     */
    protected String injectTextSizeCallbacks(String body) {
        try {
            if (!TextUtils.isEmpty(body) && usable() && body.endsWith("</body></html>")) {
                String JSStr = FileManipUtils.loadAssetTextAsString(getContext(), "article-text-size-injct.js");
                JSStr = JSStr.replace("[[FONTSIZE]]", getArticleTextSizePreference());
                String endBody = "</script>";
                int insertIndex = body.length();
                StringBuilder stringBuilder = new StringBuilder(body);
                // The insert point is the body length minus the 14 characters of "</body></html>".
                // For example, "<html><body>x</body></html>" has 27 characters, so the script goes
                // in at index 13, right after "x".
                stringBuilder.insert(insertIndex - (("</body></html>").length()), "<script>" + JSStr + endBody);
                body = stringBuilder.toString();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return body;
    }

    @Override
    public void onPageContentLoaded(IContent content) {
        super.onPageContentLoaded(content);
        try {
            PSThreadManager.getInstance().submitOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWebViewContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }
            });
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void setupViews(View view) {
        // Runs after the base class has built its views and caches the container that loadWebView
        // fills later.
        super.setupViews(view);
        try {
            mWebViewContainer = view.findViewById(R.id.webViewContainer);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Expects the group's page to be a PopupPage whose content is a PopupContentObject; anything
     * else fails with INVALID_ARTICLES. Nothing happens while the fragment is not usable. The body
     * is rewritten on the content object itself, so later reads through getPopupContentObject,
     * printPage and handleTextToSpeech all see the rewritten body with the injected script. That
     * is why handleTextToSpeech strips scripts before speaking.
     */
    protected void loadWebView(final PageGroup content) {
        try {
            if (usable()) {
                BaseReaderPage page = content.getPage();
                if (page instanceof PopupPage) {
                    SimpleContent simpleContent = ((PopupPage) page).getPageContent();
                    if (simpleContent instanceof PopupContentObject) {
                        final PopupContentObject contentObj = (PopupContentObject) simpleContent;
                        // Replaces the page's read() click handler with a navigation to a
                        // custom-scheme URL, so tapping the speak button loads a URL instead of
                        // calling a function in the page.
                        if (contentObj.getBody().contains("onclick=\"read()\"")) {
                            contentObj.setBody(contentObj.getBody()
                                    .replace("onclick=\"read()\"",
                                            "onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
                        }
                        // The script is injected after the onclick rewrite and is stored back on
                        // the same content object that the listeners below capture.
                        contentObj.setBody(injectTextSizeCallbacks(contentObj.getBody()));
                        mWebViewFragment = new PopupWebViewFragment();
                        Bundle b = new Bundle();
                        // The same two keys are put again below from mContent, and the later puts
                        // replace these values, so the child receives mContent's id and content
                        // directory.
                        b.putString(PopupWebViewFragment.ARGS_POPUP_CONTENT, content.getId());
                        b.putString(PopupWebViewFragment.ARGS_POPUP_CONTENT_DIR, content.getContentDir());
                        b.putString(WebViewFragment.ARGS_URL, content.getUrl());
                        b.putString(WebViewFragment.ARGS_HTML_CONTENT, contentObj.getBody());
                        b.putBoolean(WebViewFragment.ARGS_DISABLE_REDIRECT_PROMPT, true);
                        b.putString(PopupWebViewFragment.ARGS_POPUP_CONTENT, mContent.getId());
                        b.putString(PopupWebViewFragment.ARGS_POPUP_CONTENT_DIR, mContent.getContentDir());
                        mWebViewFragment.setArguments(b);
                        // Once the child has its WebView, this exposes a TextSizeChangeInterface
                        // to the page's script under the name Android. Through it the page can
                        // call increaseTextSize and decreaseTextSize. If loading fails, only the
                        // progress bar is hidden.
                        mWebViewFragment.setWebViewLoadListener(new LoadingCallback() {
                            @Override
                            public void loaded(boolean launched) {
                                try {
                                    mWebViewFragment.getWebView().addJavascriptInterface(new TextSizeChangeInterface(), "Android");
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }

                            @Override
                            public void failed(ContentException exception) {
                                try {
                                    hideProgressBar();
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        });
                        // Success and failure are handled the same way: the progress bar is hidden
                        // and onPageContentLoaded runs, so the container becomes visible whether
                        // or not the content loaded.
                        mWebViewFragment.setWebViewContentLoadListener(new LoadingCallback() {
                            @Override
                            public void loaded(boolean launched) {
                                try {
                                    hideProgressBar();
                                    onPageContentLoaded(content);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }

                            @Override
                            public void failed(ContentException exception) {
                                try {
                                    hideProgressBar();
                                    onPageContentLoaded(content);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        });
                        // The child calls back into these methods for the page's share, print and
                        // speech controls. Each method acts on the contentObj captured above,
                        // which carries the rewritten body.
                        mWebViewFragment.setArticleInteractionListener(new ArticleInteractionListener() {
                            @Override
                            public void share() {
                                try {
                                    if (usable() && contentObj != null) {
                                        mReaderManager.getSharingManager().share(getLifecycleActivity(),
                                                contentObj.getHeadline(),
                                                contentObj.getHeadline(),
                                                contentObj.getShareLink());
                                    }
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }

                            @Override
                            public void print() {
                                try {
                                    printPage(contentObj);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }

                            @Override
                            public void textToSpeech() {
                                try {
                                    handleTextToSpeech(contentObj);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        });
                        // replace rather than add, so reloading swaps out the earlier web view
                        // fragment instead of stacking a second one in the container.
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.webViewContainer, mWebViewFragment);
                        transaction.commit();
                    } else {
                        onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                    }
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                }
            }
        } catch (Exception e) {
            // Any exception during setup, such as a null body from getBody, is reported as a page
            // load failure.
            onPageLoadFailed(e);
        }
    }

    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                switch (actionName) {
                    case TEXT_SIZE_CHANGED: {
                        if (params != null) {
                            Object pageId = params.get(Action.ActionParam.PAGE_GUID);
                            if (pageId instanceof String) {
                                String id = (String) pageId;
                                // The popup whose id equals the broadcast PAGE_GUID is the one
                                // that called updateTextSize, so it skips the update. Every other
                                // popup calls setFontSizeTo in its page.
                                if (!id.equals(mContent.getId())) {
                                    if (mWebViewFragment != null && mWebViewFragment.getWebView() != null) {
                                        mWebViewFragment.getWebView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                WebView webView = mWebViewFragment.getWebView();
                                                if (webView != null) {
                                                    // The size is read from shared preferences rather
                                                    // than from the action, because updateTextSize saves
                                                    // it before notifying.
                                                    webView.evaluateJavascript("setFontSizeTo(\"" + getArticleTextSizePreference() + "\")", null);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    }
                    case TTS_ICONCHANGE: {
                        if (params != null) {
                            Object popupId = params.get(Action.ActionParam.POPUP_ID);
                            if (popupId instanceof String) {
                                String id = (String) popupId;
                                if (mContent != null && mContent.getId().equals(id)) {
                                    // TTS_BOOLEAN is unboxed directly. If the value is missing or
                                    // not a Boolean, the resulting exception is caught below and
                                    // the action goes on to super.handleAction.
                                    boolean isSpeaking = (Boolean) params.get(Action.ActionParam.TTS_BOOLEAN);
                                    onTextToSpeechStatusChanged(isSpeaking);
                                }
                            }
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
        return super.handleAction(action);
    }

    @Override
    public String getUniqueId() {
        // Returns the edition GUID of the current page. It is null when there is no content yet or
        // when the lookup throws.
        try {
            if (mContent != null) {
                return mContent.getPage().getEditionGuid();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    /**
     * Prints by loading the body into a new off-screen WebView with JavaScript enabled; the print
     * job is created in onPageFinished, once the page has loaded. Bodies that contain "Puzzles -"
     * get extra CSS that limits images to 95% and, for print media, hides the text container and
     * fills the page with the image containers. The CSS is added by a script that appends a style
     * element to the head. For all other bodies both strings stay empty and the job is created
     * directly.
     */
    private void doWebViewPrint(String articleBody) {
        try {
        if (usable()) {
            cssString = "";
            jsString = "";
            if (articleBody.contains("Puzzles -")) {
                cssString = "img { max-height: 95% !important; max-width: 95% !important; display: block; margin: 0px auto; } @media print { " +
                        ".textContainer { display: none !important; } " +
                        ".innerContainer, .imageContainer,.contentImages, .contentImage, html, body { height: 100%; width: 100%; overflow: hidden; position: relative;}" +
                        "}";
                jsString = "var style = document.createElement('style'); style.innerHTML = '{CSSSTRING}}'; document.head.appendChild(style);";

                // Puts the CSS text in place of the {CSSSTRING} placeholder inside the script's
                // style text.
                jsString = jsString.replace("{CSSSTRING}", cssString);
            }

            WebView webView = new WebView(getLifecycleActivity());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if (!TextUtils.isEmpty(cssString) && !TextUtils.isEmpty(jsString)) {
                            // The print job waits for the style script's callback, so the style is
                            // applied before the print adapter is created from the view.
                            view.evaluateJavascript(jsString, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    try {
                                        if (usable()) {
                                            createWebPrintJob(view);
                                            // Clearing the field drops the reference to the
                                            // off-screen view once its print job has been handed
                                            // to the PrintManager.
                                            mTempWebView = null;
                                        }
                                    } catch (Exception e) {
                                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ce.setInternalException(e);
                                        ReaderManager.getInstance().reportError(ce);
                                    }
                                }
                            });
                        } else {
                            createWebPrintJob(view);
                            mTempWebView = null;
                        }
                    } catch (Exception e) {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }

                // Both overloads return false, so the print view loads any navigation itself. The
                // request-based overload is the one used from API 24 on, and the string-based one
                // is used on older versions.
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, articleBody, "text/html; charset=utf-8", "utf-8", null);
            // The view is stored only after loading has started; the field keeps a reference to it
            // until a callback above clears it.
            mTempWebView = webView;
        }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Hands the loaded view to the system print service under a job named after the app_name
     * string resource plus " Document". Before Lollipop the adapter is created without a name. The
     * default PrintAttributes leave paper and layout choices to the print dialog.
     */
    private void createWebPrintJob(WebView webView) {
        try {
            if (usable()) {
                PrintManager printManager = (PrintManager) getLifecycleActivity().getSystemService(
                        Context.PRINT_SERVICE);
                String jobName = getString(R.string.app_name) + " Document";
                PrintDocumentAdapter printAdapter;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printAdapter = webView.createPrintDocumentAdapter(jobName);
                } else {
                    printAdapter = webView.createPrintDocumentAdapter();
                }
                printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder().build());
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Turns the body into plain text and broadcasts it as TTS_SPEAK tagged with this popup's id.
     * Nothing happens for a null or empty body. For example, with "<html><body
     * class=\"a\">Hi<br>there</body></html>", the slicing keeps "Hi<br>there", fromHtml turns the
     * break into a newline, and the final pass turns that newline into a period, so "Hi.there" is
     * spoken.
     */
    protected void handleTextToSpeech(PopupContentObject contentObj) {
        try {
            if (usable() && contentObj != null && !TextUtils.isEmpty(contentObj.getBody())) {
                String contentBody = contentObj.getBody();
                // If the body has no "<body" tag, indexOf returns -1 and substring throws. The
                // exception is reported and nothing is spoken.
                contentBody = contentBody.substring(contentBody.indexOf("<body"));
                contentBody = contentBody.replace("\n", "");
                // Newlines are removed before searching for ">", so this skips the rest of the
                // body tag, including any attributes that were split across lines.
                contentBody = contentBody.substring(contentBody.indexOf(">") + 1);
                contentBody = contentBody.substring(0, contentBody.indexOf("</body>"));

                contentBody = removeScripts(contentBody);
                contentBody = removeImages(contentBody);

                // fromHtml resolves the remaining markup and entities; copying its characters into
                // a char array turns the styled sequence into a plain String.
                CharSequence sequence = Html.fromHtml(contentBody);
                char[] chars = new char[sequence.length()];
                TextUtils.getChars(sequence, 0, sequence.length(), chars, 0);
                String tts = new String(chars);
                // A second cleanup pass removes leftover tag-like text, the two entities and stray
                // angle brackets. It collapses runs of spaces or tabs into one space and turns
                // each newline into a period, so separate lines are read as separate sentences.
                tts = tts.replaceAll("<[^>]*>", " ").
                        replace("&nbsp;", " ").
                        replace("&amp;", "&").
                        replace("<", "").
                        replace(">", "").
                        replaceAll("[ \\t]{2,}", " ").
                        replace("\n", ".");
                mHasTTS = true;
                Action action = new Action();
                action.setName(Action.ActionName.TTS_SPEAK);
                action.addParam(Action.ActionParam.TTS_SPEECH, tts);
                // The popup id lets the TTS_ICONCHANGE and TTS_STOP actions be matched back to
                // this fragment.
                action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Cuts out each span from "<script" up to and including the next "</script>", searching again
     * after each cut. For example, "a<script>x</script>b" gives start 1, endTagLoc 9 and
     * endTagCloseLoc 8, so endIndex is 9 + 1 + 8 + 1 = 19 and the result is "ab". When an opening
     * tag has no closing tag, substring(-1) throws and the caught exception returns the input
     * unchanged.
     */
    private String removeScripts(String contentBody) {
        // on failure the unmodified input is returned
        String original = contentBody;
        try {
            int strLen = contentBody.length();
            String startTag = "<script";
            String endTag = "</script>";
            int start = contentBody.indexOf(startTag);
            while (start != -1) {
                String sub = contentBody.substring(start);
                int endTagLoc = sub.indexOf(endTag);
                String sub2 = sub.substring(endTagLoc);
                int endTagCloseLoc = sub2.indexOf(">");
                if (endTagCloseLoc != -1) {
                    int endIndex = endTagLoc + start + endTagCloseLoc + 1;
                    if (endIndex <= strLen) {
                        contentBody = contentBody.substring(0, start) + contentBody.substring(endIndex);
                    } else {
                        contentBody = contentBody.substring(0, start);
                    }
                    start = contentBody.indexOf(startTag);
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            return original;
        }
        return contentBody;
    }

    /**
     * Cuts out each span from "<img" to the next ">", searching again after each cut. For example,
     * in "a<img src=x>b" the start is 1 and the ">" is 10 characters in, so endIndex is 12 and the
     * result is "ab".
     */
    private String removeImages(String contentBody) {
        // on failure the unmodified input is returned
        String original = contentBody;
        try {
            int strLen = contentBody.length();
            String startTag = "<img";
            String endTag = ">";
            int start = contentBody.indexOf(startTag);
            while (start != -1) {
                String sub = contentBody.substring(start);
                int endTagLoc = sub.indexOf(endTag);
                if (endTagLoc != -1) {
                    int endIndex = endTagLoc + start + 1;
                    if (endIndex <= strLen) {
                        contentBody = contentBody.substring(0, start) + contentBody.substring(endIndex);
                    } else {
                        contentBody = contentBody.substring(0, start);
                    }
                    start = contentBody.indexOf(startTag);
                } else {
                    // An image tag that never closes ends the removal; fromHtml takes the rest
                    break;
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            return original;
        }
        return contentBody;
    }

    /**
     * Stored as a string under a fixed key in the private "user_preferences" file. commit writes
     * synchronously, so the value is in place before updateTextSize broadcasts and other popups
     * read it back.
     */
    public void saveArticleTextSizePreference(String value) {
        try {
            if (usable()) {
                SharedPreferences sharedPref = getLifecycleActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("article_text_size_key", value);
                editor.commit();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Returns a CSS size string that is placed into page scripts. The default is "26px", used when
     * nothing has been saved, when the fragment is not usable, and when the lookup throws.
     */
    public String getArticleTextSizePreference() {
        try {
            if (usable()) {
                SharedPreferences sharedPref = getLifecycleActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                return sharedPref.getString("article_text_size_key", "26px");
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return "26px";
    }

    /**
     * Saves the size first, then broadcasts TEXT_SIZE_CHANGED with this popup's id as PAGE_GUID.
     * Receivers use that id to skip the sender, and they read the size back from preferences.
     */
    public void updateTextSize(String fontSize) {
        try {
            saveArticleTextSizePreference(fontSize);
            Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, mContent.getId());
            action.setForceNotify(true);
            mReaderManager.getActionManager().notify(action);
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    public void adjustFontTextSize() {
        try {
            // Delegates to the child fragment. Before the first page group arrives there is no
            // child, and the call does nothing.
            if (usable() && mWebViewFragment != null) {
                mWebViewFragment.adjustFontSize();
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    protected ErrorCardVH createErrorCardVH(ViewGroup parent, View.OnClickListener refreshListener, View.OnClickListener exitListener) {
        // Popups use their own error card view holder in place of the base class's card.
        return new PopupErrorCardVH(parent, refreshListener, exitListener);
    }

    @Override
    public void printPage(SimpleContent<?> obj) {
        try {
            if (usable() && obj instanceof PopupContentObject) {
                PopupContentObject contentObj = (PopupContentObject) obj;
                doWebViewPrint(contentObj.getBody());
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void loadPageContent(File contentFile) {
        // do nothing
    }

    /**
     * Returns the current page's content object. It returns null when the fragment is not usable,
     * when the page is not a PopupPage, or when its content has another type. A null mContent
     * throws, and that exception is reported before null is returned.
     */
    public PopupContentObject getPopupContentObject() {
        PopupContentObject popupContentObject = null;
        try {
            BaseReaderPage page = mContent.getPage();
            if (usable() && page instanceof PopupPage) {
                SimpleContent simpleContent = ((PopupPage) page).getPageContent();
                if (simpleContent instanceof PopupContentObject) {
                    popupContentObject = (PopupContentObject) simpleContent;
                    if (popupContentObject != null) {
                        return popupContentObject;
                    }
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return popupContentObject;
    }

    /**
     * The page group passed in, not the mContent field, is the one shared. The edition is fetched
     * only for its publication name, which becomes the title.
     */
    @Override
    public void sharePage(final PageGroup pageGroup) {
        Log.e("Robin", pageGroup.getDisplayName());
        try {
            // If fetching the edition fails, the failure goes to onPageLoadFailed, so a sharing
            // error shows up like a page load failure.
            mReaderManager.getContentManager().getEdition(pageGroup.getParentId(), null, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection result) {
                    share(pageGroup, result);
                }

                @Override
                public void failed(ContentException exception) {
                    onPageLoadFailed(exception);
                }
            });
        } catch (Exception exception) {
            onPageLoadFailed(exception);
        }
    }

    /**
     * Shares the page's headline and share link, using a title taken from the edition. When the
     * page has a thumbnail, the image is downloaded and attached. Nothing is shared when native
     * sharing is disabled in the reader settings, when pageGroup is null, or when the fragment is
     * not usable.
     */
    private void share(final PageGroup pageGroup, final PageCollection edition) {
        try {
            if (mReaderManager != null && !mReaderManager.getConfigManager().getReader().getSettings().disableNativeShare && pageGroup != null && usable()) {
                BaseReaderPage page = pageGroup.getPage();

                mReaderManager.getEndpointManager().getShareLink(pageGroup.getPage().getEditionGuid(), page.getPageNum()).toString();
                // The title starts as the page name and is replaced by the publication name
                // whenever an edition was delivered.
                String stringTitle = page.getName();

                // The delivered collection is cast to ReaderEdition. Any other type throws here,
                // the exception is reported, and nothing is shared.
                ReaderEdition publication = (ReaderEdition) edition;
                if (publication != null) {
                    stringTitle = publication.getPublicationName();
                }

                SimpleContent simple = page.getPageContent();
                if (simple != null) {
                    PopupContentObject contentObject = (PopupContentObject) simple;
                    if (contentObject != null) {
                        final String finalTitle = stringTitle;
                        final String shareLink = contentObject.getShareLink();
                        final String desc = contentObject.getHeadline();
                        // The cache file name comes from the page id, or "image" when the id is
                        // null, so sharing the same page again overwrites the same file.
                        final String imageName = page.getPageId() != null ? page.getPageId() : "image";
                        // Only a ReaderPage with a non-empty thumbnail URL waits for an image
                        // download. Every other page is shared at once with text only.
                        if (page instanceof ReaderPage) {
                            String imageUrl = ((ReaderPage) page).getThumbnailUrl();
                            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                                // Every path through this listener ends in a share call: with an
                                // image URI when a bitmap was decoded, and without one when
                                // content is null, the download fails, or an exception is thrown.
                                final IContentManager.IContentListener imageListener = new IContentManager.IContentListener<ByteContent>() {
                                    @Override
                                    public void deliverContent(ByteContent content) {
                                        try {
                                            if (content != null) {
                                                byte[] imgByte = content.getContent();
                                                Uri imgUri = null;
                                                if (imgByte != null) {
                                                    // decodeByteArray returns null for bytes that are
                                                    // not a decodable image. In that case no file is
                                                    // written and imgUri stays null.
                                                    Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                                                    File file = new File(getLifecycleActivity().getExternalCacheDir() + "/" + imageName + ".jpeg");
                                                    FileOutputStream out = null;

                                                    if (bmp != null) {
                                                        try {
                                                            out = new FileOutputStream(String.valueOf(file));
                                                            // The bitmap is written as a JPEG at quality 100
                                                            // into the app's external cache directory, where the
                                                            // FileProvider below can serve it.
                                                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                            out.close();
                                                        } catch (Exception e) {
                                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                            ce.setInternalException(e);
                                                            ReaderManager.getInstance().reportError(ce);
                                                        }
                                                    }

                                                    // The authority must match a FileProvider declared
                                                    // as the package name plus ".shareProvider".
                                                    // getUriForFile throws otherwise, and the catch then
                                                    // shares without an image.
                                                    // A body that decodes to no image writes no file, so none is shared.
                                                    imgUri = bmp == null ? null : FileProvider.getUriForFile(getLifecycleActivity(),
                                                            getLifecycleActivity().getApplicationContext().getPackageName() + ".shareProvider",
                                                            file);
                                                }
                                                mReaderManager.getSharingManager().share(getLifecycleActivity(), finalTitle, desc, shareLink, imgUri);
                                            } else {
                                                mReaderManager.getSharingManager().share(getLifecycleActivity(), finalTitle, desc, shareLink, null);
                                            }
                                        } catch (Exception e) {
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                            try {
                                                mReaderManager.getSharingManager().share(getLifecycleActivity(), finalTitle, desc, shareLink, null);
                                            } catch (Exception en) {
                                                en.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void failed(ContentException e) {
                                        Log.e(TAG, "failed content");
                                        try {
                                            mReaderManager.getSharingManager().share(getLifecycleActivity(), finalTitle, desc, shareLink, null);
                                        } catch (Exception e1) {
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            ce.setInternalException(e1);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                    }
                                };
                                // The download runs asynchronously; sharing happens later inside
                                // imageListener.
                                mReaderManager.getImageManager().downloadImage(getContext(), imageUrl, imageListener);
                            } else {
                                mReaderManager.getSharingManager().share(getLifecycleActivity(), stringTitle, desc, shareLink, null);
                            }
                        } else {
                            mReaderManager.getSharingManager().share(getLifecycleActivity(), stringTitle, desc, shareLink, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Callbacks from the child web view fragment for the page's share, print and speech controls.
     * loadWebView implements them against the current content object.
     */
    public interface ArticleInteractionListener {
        void share();

        void print();

        void textToSpeech();
    }

    /**
     * Its annotated methods are the only ones the page's script can call through the Android name
     * registered in loadWebView. Both pass the size string computed by the page to updateTextSize
     * unchanged, so increase and decrease differ only in which one the page calls.
     */
    public class TextSizeChangeInterface {   // class name doesn't matter
        @JavascriptInterface
        public void increaseTextSize(String fontSize) {
            try {
                updateTextSize(fontSize);
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }

        @JavascriptInterface
        public void decreaseTextSize(String fontSize) {
            try {
                updateTextSize(fontSize);
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    @Override
    public void onPause() {
        // If this fragment started speech, a TTS_STOP tagged with its popup id is sent before
        // super.onPause runs, so speech from a popup that is no longer in front is stopped.
        try {
            if (mHasTTS) {
                Action action = new Action();
                action.setName(Action.ActionName.TTS_STOP);
                action.addParam(Action.ActionParam.TTS_BOOLEAN, false);
                action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        super.onPause();
    }

    @Override
    public String getPageType() {
        // Identifies this fragment's pages as popups to callers that branch on page type.
        return "popup";
    }
}
