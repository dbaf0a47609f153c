/*
 * Shows a web page in a WebView, loading either a URL or supplied HTML, and keeps a disk copy of
 * the resources it requests so they can be served when offline. The fragment lifecycle drives it:
 * setupArguments stores the URL, optional HTML and redirect flag; setupComponents starts a
 * ten-second timeout; setupViews configures the WebView and its clients; onActivityCreated sets
 * the cache directory and calls loadContent. By default every http or https request goes through
 * getResponse. While online it starts a separate fetch whose result is written to a file named by
 * a hash of the URL. While offline it serves that file back, or a placeholder message for two
 * embed URL patterns. The mLoaded flag, set by pageFinished, is what the timeout checks.
 */
package com.sollario.reader_sdk.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.downloads.cache.CacheEntryRequest;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.observablewebview.PSObservableWebView;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.Consts;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.MiscUtils;
import com.sollario.utilities.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for providing the ability to load web based content into the viewport.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class WebViewFragment extends BaseContentFragment {
    /* Private Static Vars.
    * ========================================================================================== */

    private final static String TAG = "PS_"+WebViewFragment.class.getSimpleName();

    /* Public Static Vars.
 * ========================================================================================== */
    public static final String ARGS_URL = "url";
    // When this argument is present, loadUrl renders the HTML with mUrl as its base URL instead of
    // fetching mUrl.
    public static final String ARGS_HTML_CONTENT = "htmlContent";
    // Read into mDisableRedirectPrompt and returned by overrideUrl, so true makes the client claim
    // every navigation and the WebView does not load it itself.
    public static final String ARGS_DISABLE_REDIRECT_PROMPT = "disableRedirectPrompt";


    /* Protected Member Vars.
    * ========================================================================================== */
    protected String mUrl, mCachePath, mHtmlContent, mWebViewOffline;
    // Assigned in setupViews. loadUrl, setupWebSettings and adjustFontSize call through it without
    // a null check, so they must run after that assignment.
    protected PSObservableWebView mWebView;
    protected boolean mDisableRedirectPrompt;


    /* Private Member Vars.
    * ========================================================================================== */

    private LoadingCallback mWebViewLoadListener;
    // Hears loaded(true) when a page finishes and failed when pageFinished throws. Start-up,
    // timeout and intercept failures go to mWebViewLoadListener instead.
    private LoadingCallback mWebViewContentLoadListener;
    // Reset by loadContent and set by pageFinished. The timeout runnable reads it once, ten
    // seconds after setupComponents.
    private boolean mLoaded = false;



    @Override
    public int getLayout()
    {
        return R.layout.ps_webview_fragment;
    }



    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);

        try {
            // The load listener is told loaded(true) here, before any page has loaded. Page
            // completion is reported to the content listener.
            if(mWebViewLoadListener != null)
                mWebViewLoadListener.loaded(true);

            try {
                // The trailing slash lets getResponse append the URL hash directly, and both the
                // write and the read use this directory. If this throws, the field keeps its
                // earlier value (null on the first run) and loading still goes ahead.
                mCachePath =  getLifecycleActivity().getCacheDir() + "/webcache/";
            } catch (Exception e) {
                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                error.setInternalException(e);
                ReaderManager.getInstance().reportError(error);
            }

            //Load the webview content.
            loadContent();
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }


    @Override
    public void loadContent() {
        try {
            // Cleared so that pageFinished has to run again before this load counts as finished.
            mLoaded = false;

            loadUrl();
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }



    @Override
    public void setupArguments(Bundle aArguments) {
        super.setupArguments(aArguments);

        if(aArguments != null) {
            try
            {
                // Arguments without a non-empty URL are ignored entirely, so the redirect flag and
                // HTML keep their previous values.
                String url = aArguments.getString(ARGS_URL);
                //initialise settings
                if (!TextUtils.isEmpty(url)) {
                    this.mUrl = url;
                    this.mDisableRedirectPrompt = aArguments.getBoolean(ARGS_DISABLE_REDIRECT_PROMPT);
                    // The null default selects loadUrl rather than loadDataWithBaseURL.
                    this.mHtmlContent = aArguments.getString(ARGS_HTML_CONTENT, null);
                }
            }
            catch (Exception e) {
                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                error.setInternalException(e);
                ReaderManager.getInstance().reportError(error);
            }
        }


    }


    @Override
    public void setupComponents() {
        super.setupComponents();

        try
        {
            // Posted once on mUIHandler. It reports TIMEOUT only if no page has finished by then
            // and a load listener is still set.
            Runnable loadTimeoutRunnable = () -> {
                if(!mLoaded && mWebViewLoadListener != null) {
                    mWebViewLoadListener.failed(new ContentException(ContentException.Reason.TIMEOUT, TAG));
                }
            };

            // 1000 * 10 gives 10,000 ms, counted from component setup and not from loadContent. A
            // later loadContent does not restart it.
            mUIHandler.postDelayed(loadTimeoutRunnable, 1000 * 10);

            // Offline template whose {CONTENTS} placeholder getResponse replaces. It is read after
            // the timeout is posted, so a missing resource leaves it null but the timeout still
            // runs.
            mWebViewOffline = getResources().getString(R.string.webview_offline);
        }
        catch (Resources.NotFoundException e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }


    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);

        try {
            mWebView = rootView.findViewById(R.id.webView);
            // Remote debugging of page contents is turned on only on KitKat or later, and only
            // when PSUtils reports a debug build.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                if(PSUtils.isDebug())
                    WebView.setWebContentsDebuggingEnabled(true);

            // All four steps use the mWebView assigned above. setupWebSettings also applies the
            // stored text zoom through adjustFontSize.
            setupWebSettings();
            setupWebViewClient();
            setupWebChromeClient();
            setupWebScrollListener();
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }




    // Fixed types for font, script and SVG extensions are checked first, and anything else goes to
    // the platform map. For example "f.woff2" gives "application/font-woff2". The result is null
    // when the URL has no extension or the map does not know it.
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if(extension != null) {
            switch (extension) {
                case "woff":
                    return "application/font-woff";
                case "js":
                    return "text/javascript";
                case "woff2":
                    return "application/font-woff2";
                case "ttf":
                    return "application/x-font-ttf";
                case "eot":
                    return "application/vnd.ms-fontobject";
                case "svg":
                    return "image/svg+xml";
                default:
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    break;
            }
        }

        return type;
    }


    // Called from shouldInterceptRequest. A subclass can override it to answer requests another
    // way, and a null result lets the WebView load the request normally.
    protected WebResourceResponse allowAppIntercept(WebView aWebView, String aUrl) {
        return getResponse(aUrl);
    }



    protected WebResourceResponse getResponse(String aUrl) {
        try {
            // Only http and https URLs are handled, and only while the fragment is usable.
            // Everything else falls through to the null at the end.
            if(usable() && (aUrl.startsWith("http://") || aUrl.startsWith("https://"))) {

                if(Consts.isDebug)
                    Log.w(TAG,"Requested: " + aUrl);

                // Offline, the request is answered from the cache. Online, a separate fetch fills
                // the cache and the method still returns null, so the WebView loads the live copy
                // itself.
                if (!NetworkUtils.isConnected(getLifecycleActivity())) {

                    //The cache key is hashed from the url as requested, as when it was stored.
                    byte[] urlBytes = aUrl.getBytes();
                    String urlHash = MiscUtils.toSHA1(urlBytes);

                    // Same directory and hash as the online branch writes, so a URL is found
                    // offline only if the identical string was fetched while online.
                    File storedFile = new File(mCachePath + urlHash);

                    InputStream inputStream;

                    if(storedFile.exists()) {

                        inputStream = new FileInputStream(storedFile);

                        //Override scripts and CSS with correct mimetype.
                        String mimeType = getMimeType(aUrl);
                        // Unknown extensions are served as generic binary data.
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }

                        // These tests use endsWith on the full URL, so a URL with a query such as
                        // "app.js?v=2" gets neither text type and keeps the type of its extension.
                        if(aUrl.endsWith(".js")) {
                            mimeType = "application/javascript";
                        } else if (aUrl.endsWith(".css")) {
                            mimeType = "text/css";
                        }

                        //Load scripts and CSS as text
                        if(aUrl.endsWith(".js") || aUrl.endsWith(".css")) {
                            // Scripts and stylesheets are read again as a string and the file
                            // stream is closed. The new stream holds that string's bytes in the
                            // platform default charset.
                            String fileContent =  FileManipUtils.loadFileAsString(getLifecycleActivity(), storedFile.getAbsolutePath());
                            inputStream.close();
                            inputStream = new ByteArrayInputStream(fileContent.getBytes());
                        }

                        WebResourceResponse response;

                        // From Lollipop on, the response carries status 200 and an
                        // Access-Control-Allow-Origin of * so pages can use the cached file across
                        // origins. Older APIs accept only type, encoding and stream.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Map<String, String> additionalHeaders = new HashMap<>();
                            additionalHeaders.put("Access-Control-Allow-Origin", "*");
                            response =  new WebResourceResponse(mimeType, "UTF-8", 200, "OK", additionalHeaders, inputStream);
                        } else {
                            response =  new WebResourceResponse(mimeType, "UTF-8", inputStream);
                        }

                        return response;
                    }
                    else {
                        //Check if this is YouTube and return the offline message.
                        if(aUrl.contains("youtube.com" + "/embed/")) {
                            // The template's {CONTENTS} is replaced with a service-specific string
                            // and wrapped in a div of class "summary". An uncached URL that
                            // matches neither pattern gets null.
                            String html = "<div class=\""+ "summary" +"\">" + mWebViewOffline.replace("{CONTENTS}", getResources().getString(R.string.webview_offline_youtube)) + "</div>";
                            inputStream = new ByteArrayInputStream( html.getBytes());
                            return new WebResourceResponse("text/html", "utf-8", inputStream);

                          //Check if this is Facebook and return the offline message.
                        } else if (aUrl.contains("facebook.com" + "/plugins")) {
                            String html = "<div class=\""+ "summary" +"\">" + mWebViewOffline.replace("{CONTENTS}", getResources().getString(R.string.webview_offline_facebook)) + "</div>";
                            inputStream = new ByteArrayInputStream( html.getBytes());
                            return new WebResourceResponse("text/html", "utf-8", inputStream);

                        }
                    }
                } else {
                    //Setup a request
                    final CacheEntryRequest  cacheEntryRequest = new CacheEntryRequest (aUrl, false, (requestUrl, entry) -> {

                                // Runs after the fetch completes, which is after getResponse has
                                // already returned. It does nothing once the fragment is no longer
                                // usable or when there is no entry.
                                if (!usable() || entry == null)
                                    return;

                                try {
                                    //Create the cache directory and build the local filename for storing this cached file
                                    File file = new File(mCachePath);
                                    // The result of mkdirs is not checked. If the directory cannot
                                    // be created, the FileOutputStream below throws and the catch
                                    // at the end reports it.
                                    file.mkdirs();
                                    // The same key the offline path looks up: the url as requested.
                                    String filename = file.getAbsolutePath() + "/" + MiscUtils.toSHA1(requestUrl.getBytes());

                                    // With a non-empty Content-Type header, the body is written as
                                    // raw bytes; an empty one writes nothing. The else branch covers
                                    // null or empty headers and a missing Content-Type, and decodes
                                    // the body as text using the charset from the headers.
                                    if (entry.responseHeaders != null && entry.responseHeaders.size() > 0 && entry.responseHeaders.containsKey("Content-Type")) {
                                        String mimeType = entry.responseHeaders.get("Content-Type");

                                        if (!TextUtils.isEmpty(mimeType)) {
                                            //save entry
                                            FileOutputStream fos = new FileOutputStream(filename);
                                            // The body is stored byte for byte, so binary
                                            // resources such as images and fonts are kept intact.
                                            fos.write(entry.data);
                                            fos.flush();
                                            fos.close();

                                            file = new File(filename);

                                            // fileWasGood is handed to PSThreadManager rather than
                                            // called on the callback's thread.
                                            PSThreadManager.getInstance().submit(() -> RequestQueueSingleton.getInstance().fileWasGood(requestUrl, entry) );
                                        }
                                    } else {
                                        // The decoded text is written through an
                                        // OutputStreamWriter with no charset given, so the file
                                        // holds it in the platform default encoding.
                                        String contents = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));

                                        //save entry
                                        FileOutputStream fos = new FileOutputStream(filename);
                                        OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
                                        streamWriter.write(contents);
                                        streamWriter.flush();

                                        fos.flush();

                                        streamWriter.close();
                                        fos.close();

                                        file = new File(filename);
                                    }

                                    PSThreadManager.getInstance().submit(() -> RequestQueueSingleton.getInstance().fileWasGood(requestUrl, entry) );
                            } catch (Exception e) {
                                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                error.setInternalException(e);
                                ReaderManager.getInstance().reportError(error);
                            }
                    },null);

                    // Only queues the fetch. Its outcome reaches the file system through the
                    // callback above, never through this method's return value.
                    RequestQueueSingleton.getInstance().addToRequestQueue(cacheEntryRequest);
                }
            }
        } catch (Exception e) {

            // Any failure above goes to the load listener as a failed load rather than through
            // reportError, and the method returns null so the WebView tries the request itself.
            if(mWebViewLoadListener != null) {
                mWebViewLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }

        return null;
    }

    // Empty hook fed by setupWebScrollListener, for subclasses to override.
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

    }

    protected void loadUrl() {

        try {
            // With HTML supplied, relative links in it resolve against mUrl. The content is given
            // as UTF-8 text/html with no history URL.
            if(mHtmlContent == null)
                mWebView.loadUrl(mUrl);
            else
                mWebView.loadDataWithBaseURL(mUrl, mHtmlContent, "text/html", "utf-8", null);
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    protected boolean overrideUrl(WebView aWebView, Uri aUri) {
        // True tells the WebView the navigation was handled, so it stays on the current page.
        // False lets it navigate normally.
        return mDisableRedirectPrompt;
    }

    protected void pageFinished(WebView aWebView, String aUrl) {
        try {
            // Setting this before the listener call means a later timeout check sees the page as
            // loaded even if the listener throws.
            mLoaded = true;

            if (mWebViewContentLoadListener != null)
                mWebViewContentLoadListener.loaded(true);
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    // Empty hook receiving new and old scroll offsets, for subclasses to override.
    protected void onWebViewScroll(int l, int t, int oldl, int oldt) {
    }




    @Override
    public boolean decrypt() {
        // Returns true unconditionally.
        return true;
    }


    protected void setupWebSettings() {
        try
        {
            String appCachePath = getLifecycleActivity().getCacheDir().getAbsolutePath();

            WebSettings webSettings = mWebView.getSettings();

            // Scripts, script-opened windows, database and DOM storage, automatic image loading
            // and file access are all enabled.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowFileAccess(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, compatibility mode allows some insecure subresources on secure
                // pages.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            adjustFontSize();
        }
        catch (Exception e)
        {
            // Settings failures are reported to the load listener as a failed load, not through
            // reportError.
            if(mWebViewLoadListener != null) {
                mWebViewLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }



    protected void setupWebViewClient() {

        try
        {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);

                    try
                    {
                        // Exceptions from pageFinished go to the content listener, which is the
                        // listener that also hears success.
                        pageFinished(webView, url);
                    }
                    catch (Exception e)
                    {
                        if(mWebViewContentLoadListener != null)
                        {
                            mWebViewContentLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap icon) {
                    super.onPageStarted(webView, url, icon);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView aWebView, String aUrl) {
                    try {
                        // A non-null answer from allowAppIntercept replaces the network response.
                        // A null answer or an exception falls back to the default behaviour.
                        WebResourceResponse response = allowAppIntercept(aWebView, aUrl);

                        if(response != null)
                            return response;
                    } catch (Exception e) {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(e);
                        ReaderManager.getInstance().reportError(error);
                    }

                    return super.shouldInterceptRequest(aWebView, aUrl);
                }

                // Lollipop and later variant. Both overloads delegate to overrideUrl and fall back
                // to the default result only when it throws.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        return overrideUrl(view, request.getUrl());
                    } catch (Exception e) {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(e);
                        ReaderManager.getInstance().reportError(error);
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    try {
                        // Older string-based variant; the URL is parsed into a Uri so overrideUrl
                        // sees one type.
                        return overrideUrl(view, Uri.parse(url));
                    } catch (Exception e) {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(e);
                        ReaderManager.getInstance().reportError(error);
                    }


                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }


    protected void setupWebChromeClient() {
        try
        {
            WebChromeClient webChromeClient = new WebChromeClient();
            // A plain WebChromeClient; no chrome callbacks are customised here.
            mWebView.setWebChromeClient(webChromeClient);
        }
        catch (Exception e)
        {
            if(mWebViewLoadListener != null) {
                mWebViewLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }





    /**
     * Forwards the web view's scroll and over-scroll callbacks to this fragment.
     */
    protected void setupWebScrollListener() {

        try {
            if(mWebView != null) {
                // Both listeners forward to overridable hooks, so subclasses react to scrolling
                // without touching the view.
                mWebView.setOnScrollChangedCallback((x,y,oldX, oldY) -> onWebViewScroll(x, y, oldX, oldY));
                mWebView.setOnOverScrolledCallback((scrollX, scrollY, clampedX, clampedY) -> onOverScrolled(scrollX, scrollY, clampedX, clampedY));
            }
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }



    public void adjustFontSize() {
        try{
            if(usable()) {
                // Reads "popupfontsize" from the private "user_preferences" store. The default of
                // 100 means normal text zoom, and a stored 150 would show text at one and a half
                // times its size.
                SharedPreferences prefs = getLifecycleActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                int fontSize = prefs.getInt("popupfontsize", 100);
                mWebView.getSettings().setTextZoom(fontSize);
            }
        } catch (Exception e) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }




    /* Getters and Setter.
    * ========================================================================================== */

    public LoadingCallback getWebViewLoadListener() {
        return mWebViewLoadListener;
    }


    public void setWebViewLoadListener(LoadingCallback aLoadListener) {
        this.mWebViewLoadListener = aLoadListener;
    }


    public LoadingCallback getWebViewContentLoadListener() {
        return mWebViewContentLoadListener;
    }


    public void setWebViewContentLoadListener(LoadingCallback aContentLoadListener) {
        this.mWebViewContentLoadListener = aContentLoadListener;
    }


    @Override
    public void onDestroy() {
        // Clearing this stops the pending timeout runnable from reporting after destruction. The
        // content listener is left as it is.
        mWebViewLoadListener = null;
        super.onDestroy();
    }


    public WebView getWebView() {
        return mWebView;
    }
}
