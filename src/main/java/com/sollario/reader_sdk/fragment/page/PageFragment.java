/*
 * Loads a reader page group and its page content for display, then reports success or failure to a
 * host callback, leaving subclasses to supply the page type, unique id, print, share and the
 * loadContent() entry point. A load starts from mContent if it is already set, or else from
 * mContentId through a database lookup. Either way it goes through getPageContent, which uses
 * content already cached on the page or asks the content manager. The result is merged back into
 * mContent. Failures at any step go through the onPageLoadFailed overloads, which show the error
 * card, call the reportError hook and notify mPageCallback. Progress bar and error card visibility
 * changes are posted to mUIHandler rather than applied on the calling thread.
 */
package com.sollario.reader_sdk.fragment.page;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;

/**
 * The type argument PageGroup is the type of the inherited mContent. Every load path here ends by
 * delivering or merging into that one group.
 */
public abstract class PageFragment extends ActionContentFragment<PageGroup> {

    /**
     * Passed as the source tag to every ContentException this class builds, so reported errors can
     * be traced to this fragment.
     */
    private static final String TAG = "PS_" + PageFragment.class.getSimpleName();

    /**
     * Looked up in setupViews and nulled in onDestroy. Posted visibility runnables check it for
     * null, so a post that runs after destroy does nothing.
     */
    private ProgressBar mProgressBar;
    /**
     * Stays null when the layout has no view with the id error_container. In that case no error
     * card view holder is created and showing or hiding the card changes nothing.
     */
    protected FrameLayout mErrorContainer;
    /**
     * Created only together with mErrorContainer, which is why onConfigurationChanged checks it
     * for null before forwarding.
     */
    protected ErrorCardVH mErrorCardVH;
    /**
     * Set by the host. When it is null, checkValidUniqueId always returns true and loading is
     * never blocked by an id mismatch.
     */
    public Listener_UniqueIdChecker mUniqueIdChecker;
    /**
     * Receives onPageLoaded from onPageContentLoaded and onPageLoadFailed from every failure path.
     * It is optional, and each call site checks it for null.
     */
    public PageCallback mPageCallback;

    /**
     * Removed from mHandler in onDestroy so that a pending post of it cannot run after the
     * fragment is gone.
     */
    private Runnable mPageRunnable;

    @Override
    public void onDestroy() {
        try
        {
            // Errors during cleanup are caught and reported, and super.onDestroy() sits outside
            // the try so the lifecycle chain always completes.
            mHandler.removeCallbacks(mPageRunnable);
            mProgressBar = null;
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The superclass runs first, and only then is the subclass asked to load. Any exception
        // from loadContent is reported instead of crashing the host activity.
        super.onActivityCreated(savedInstanceState);
        try
        {
            loadContent();
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try
        {
            if (mErrorCardVH != null)
            {
                // The error card is the only view here that reacts to configuration changes. It
                // may be absent, hence the null check.
                mErrorCardVH.onConfigurationChanged(newConfig);
            }
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        } // end try
    }

    /**
     * Joins a base path and a relative segment through Uri.withAppendedPath and returns the
     * decoded path. For example, "/data/books" and "page1.html" give "/data/books/page1.html". The
     * second argument is appended as an already encoded segment, so "a%20b" comes back as "a b".
     */
    public String getFullPath(String relPath1, String relPath2) {
        return Uri.withAppendedPath(Uri.parse(relPath1), relPath2).getPath();
    }

    /**
     * Overload that loads from a local file, as opposed to the PageGroup overload further down,
     * which goes through the content manager.
     */
    public abstract void loadPageContent(File file);
    /**
     * Entry point that onActivityCreated, onErrorCardRefreshed and update call to start or restart
     * a load.
     */
    public abstract void loadContent();
    public abstract void printPage(SimpleContent<?> content);
    public abstract void sharePage(PageGroup content);
    public abstract String getPageType();
    /**
     * Lets a subclass map a content item to the endpoint it should be fetched from.
     */
    public abstract String getContentEndpoint(BaseContent content);
    /**
     * Used both as the key for getPageFromDb and in checkValidUniqueId, where it is compared with
     * the checker's current id.
     */
    protected abstract String getUniqueId();

    /**
     * A hook that does nothing here. onPageLoadFailed always calls it with a non-null exception,
     * and subclasses can override it to log or forward errors.
     */
    protected void reportError(ContentException ex) { }

    protected void loadContent(final IContentManager.IContentListener<PageGroup> pageListener) {
        try
        {
            // The progress bar is shown before any check, so even an early failure leaves it
            // posted visible. The error card then appears alongside it.
            showProgressBar();

            // This runs before any lookup so that an instance whose unique id no longer matches
            // the host's current one stops here and reports failure instead of loading.
            boolean canProceed = checkValidUniqueId();

            if (mHandler != null && canProceed) {
                // An already held group skips the database lookup entirely, and its content goes
                // straight to loadPageContent.
                if (mContent != null) {
                    loadPageContent(mContent, pageListener);
                } else if (!TextUtils.isEmpty(mContentId)) {
                    // Falls back to looking up the page by mContentId. loadPage does nothing and
                    // never calls back when the id is empty, but the branch guard already excludes
                    // that case.
                    loadPage(mContentId, new IContentManager.IContentListener<PageGroup>() {
                        @Override
                        public void deliverContent(PageGroup pageGroup) {
                            try {
                                if (pageGroup != null) {
                                    // Storing the group into mContent before loading its content
                                    // lets printPage, sharePage and getItemId see it, and lets
                                    // loadPageContent merge into it.
                                    mContent = pageGroup;
                                    loadPageContent(mContent, pageListener);
                                } else {
                                    // A null group from a successful callback is treated as
                                    // invalid pages, not as a silent no-op.
                                    ContentException contentException = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                                    contentException.setInternalException(new Exception("Failed to deliver content"));
                                    onPageLoadFailed(contentException);
                                }
                            } catch (Exception ex) {
                                ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                internalException.setInternalException(ex);
                                ReaderManager.getInstance().reportError(internalException);
                            }
                        }

                        @Override
                        public void failed(ContentException ex) {
                            try {
                                onPageLoadFailed(ex);
                            } catch (Exception ex2) {
                                ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                internalException.setInternalException(ex2);
                                ReaderManager.getInstance().reportError(internalException);
                            }
                        }
                    });
                } else {
                    // There is neither a held group nor an id, so there is nothing to load. This
                    // path shows the error card.
                    ContentException contentException = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    contentException.setInternalException(new Exception("Content ID is null or empty"));
                    onPageLoadFailed(contentException);
                }
            } else {
                ContentException contentException = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                // One message covers both causes: the text includes the handler reference and the
                // canProceed flag, so a reader can tell which guard failed.
                contentException.setInternalException(new Exception("Handler is " + mHandler + " or canProceed:" + canProceed));
                onPageLoadFailed(contentException);
            }
        }
        catch (Exception ex)
        {
            // Uses the constructor that takes the cause directly, rather than
            // setInternalException, and routes through the failure path so the error card is
            // shown.
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG, ex);
            onPageLoadFailed(internalException);
        }
    }

    public void getPageContent(PageGroup content, final IContentManager.IContentListener<SimpleContent<?>> pageContentListener) {
        try
        {
            // Only getPage() is consulted. For a group built in getPage that is the page it was
            // constructed with.
            BaseReaderPage leftPage = content.getPage();

            if (leftPage != null) {

                // The content already cached on the page decides the branch below. A non-null
                // value avoids a content manager round trip.
                SimpleContent pageContent = leftPage.getPageContent();

                // Wraps the caller's listener so a null listener is tolerated. An exception thrown
                // by the caller's listener is also reported here instead of reaching the content
                // manager that invoked it.
                IContentManager.IContentListener<SimpleContent<?>> listener =
                        new IContentManager.IContentListener<SimpleContent<?>>() {
                            @Override
                            public void deliverContent(SimpleContent<?> pageContent) {
                                try {
                                    if (pageContentListener != null) {
                                        pageContentListener.deliverContent(pageContent);
                                    }
                                } catch (Exception ex) {
                                    ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    internalException.setInternalException(ex);
                                    ReaderManager.getInstance().reportError(internalException);
                                }
                            }

                            @Override
                            public void failed(ContentException ex) {
                                try {
                                    if (pageContentListener != null) {
                                        pageContentListener.failed(ex);
                                    }
                                } catch (Exception ex2) {
                                    ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    internalException.setInternalException(ex2);
                                    ReaderManager.getInstance().reportError(internalException);
                                }
                            }
                        };

                if (pageContent == null) {
                    // The page is fetched for the subclass's page type and the result arrives
                    // through the wrapper above, possibly later and on another thread.
                    mReaderManager.getContentManager().getPageContent(content.getPage(), getPageType(), listener);
                } else {
                    if (pageContentListener != null) {
                        // Cached content is delivered synchronously, inside this call, and
                        // bypasses the wrapper.
                        pageContentListener.deliverContent(pageContent);
                    }
                }
            } else {
                // Reached when the group has no page at all.
                ContentException contentException = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                contentException.setInternalException(new Exception("getPageContent: page content is null"));
                onPageLoadFailed(contentException);
            }
        }
        catch (Exception ex)
        {
            // An Exception-typed argument selects the overload that reports to ReaderManager first
            // and then runs the normal failure path.
            onPageLoadFailed(ex);
        }
    }

    public void loadPageContent(PageGroup content, final IContentManager.IContentListener<PageGroup> contentListener) {
        try
        {
            // The parameter is already declared as PageGroup, so this test fails only for null. A
            // null group therefore takes the else branch.
            if(content instanceof PageGroup) {

                getPageContent(content, new IContentManager.IContentListener<SimpleContent<?>>() {
                    @Override
                    public void deliverContent(SimpleContent<?> pageContent) {
                        try {
                            // The loaded content is merged into mContent, not into the content
                            // parameter. Every call in this class passes mContent itself, so both
                            // refer to the same group.
                            if(pageContent != null && mContent != null) {
                                // Save the page in the DB again when the content was newly added
                                if(mContent.addContent(pageContent))
                                {
                                    // The write is given no listener, so its result neither delays
                                    // nor blocks delivery below.
                                    mReaderManager.getContentManager().insertPage(mContent.getPage(), null);
                                }

                                if (contentListener != null) {
                                    // The listener receives the merged group, not the raw page
                                    // content.
                                    contentListener.deliverContent(mContent);
                                }
                            }
                            else
                            {
                                // Either the delivered content or mContent was null, and no more
                                // specific reason is known.
                                onPageLoadFailed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                            }
                        } catch (Exception ex) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }

                    @Override
                    public void failed(ContentException ex) {
                        try {
                            onPageLoadFailed(ex);
                        } catch (Exception ex2) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex2);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }
                });
            } else {
                ContentException contentException = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                contentException.setInternalException(new Exception("content is not a pagegroup"));
                onPageLoadFailed(contentException);
            }
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG, ex);
            onPageLoadFailed(internalException);
        }
    }

    public void onPageContentLoaded(IContent content)
    {
        try {
            if(mPageCallback != null)
            {
                // The host is told first. The progress bar is hidden afterwards by a post, so it
                // disappears only once the UI handler runs that post.
                mPageCallback.onPageLoaded(content);
            }

            this.hideProgressBar();
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    public void onPageLoadFailed(ContentException contentException) {
        try {
            // The short form always shows the error card.
            onPageLoadFailed(contentException, true);
        } catch (Exception ex) {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    public void onPageLoadFailed(ContentException contentException, boolean showErrorCard)
    {
        try
        {
            if (contentException == null)
            {
                // Null is replaced so that reportError and the callback always receive an
                // exception.
                contentException = new ContentException(ContentException.Reason.UNKNOWN, TAG);
            }

            if (showErrorCard)
            {
                // This only posts a visibility change. It is skipped when the fragment is not
                // usable or mUIHandler is null.
                showErrorCard();
            }

            // The hook runs before the host callback, so a subclass sees the error first.
            reportError(contentException);

            if (mPageCallback != null)
            {
                mPageCallback.onPageLoadFailed(contentException);
            }
        }
        catch (Exception e)
        {
            if (mPageCallback != null)
            {
                // If showing the card or the hook throws, the host is still told that the load
                // failed.
                mPageCallback.onPageLoadFailed(contentException);
            }
        }
    }

    public void onPageLoadFailed(Exception internalException) {
        try {
            // Reported to ReaderManager here and then again through the normal failure path.
            // Because ContentException is also an Exception, only arguments whose static type is a
            // plain Exception reach this overload.
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(internalException);
            ReaderManager.getInstance().reportError(ex);
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, internalException));
        } catch (Exception ex) {
            // This is the last resort: a failure inside failure handling is only printed.
            ex.printStackTrace();
        }
    }

    public void onPageLoadFailed() {
        try {
            // The null literal resolves to the more specific ContentException overload. It becomes
            // an UNKNOWN reason and the error card is shown.
            onPageLoadFailed(null);
        } catch (Exception ex) {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    public void getPage(final String id, final IContentManager.IContentListener<PageGroup> pageListener) {
        try
        {
            // When the fragment is not usable, nothing happens and the listener is never called.
            if (usable()) {
                // The lookup is scoped by page type and page id. The instance's unique id is
                // passed alongside as the key.
                ContentOptions options = new ContentOptions();
                options.pageType = getPageType();
                options.pageId = id;

                mReaderManager.getContentManager().getPageFromDb(getUniqueId(), options, new IContentManager.IContentListener<BaseReaderPage>() {
                    @Override
                    public void deliverContent(BaseReaderPage page) {
                        try {
                            if (page != null) {
                                // A single stored page is wrapped into a new group, and that page
                                // is what getPage() later returns.
                                PageGroup pageGroup = new PageGroup(page);

                                if (pageListener != null) {
                                    pageListener.deliverContent(pageGroup);
                                }
                            } else {
                                if (pageListener != null) {
                                    // A missing row is reported with the INVALID_ARTICLES reason,
                                    // unlike the INVALID_PAGES reason used elsewhere.
                                    pageListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                                }
                            }
                        } catch (Exception ex) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }

                    @Override
                    public void failed(ContentException ex) {
                        try {
                            if (pageListener != null) {
                                pageListener.failed(ex);
                            }
                        } catch (Exception ex2) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex2);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }
                }); // end getPageFromDb
            } // end usable()
        }
        catch (Exception ex)
        {
            // Only exceptions thrown while starting the lookup land here. Exceptions from the
            // callbacks are caught inside them.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

    }

    @Override
    public void setupViews(View view) {
        // The superclass runs first. Errors below go through the failure path, which also tries to
        // show the card.
        super.setupViews(view);
        try
        {
            mProgressBar = view.findViewById(R.id.progress_bar);
            mErrorContainer = view.findViewById(R.id.error_container);

            if (mErrorContainer != null) {
                // The method references are bound to this, so overrides in subclasses receive the
                // tap, refresh and dismiss events.
                mErrorContainer.setOnClickListener(this::onErrorCardTapped);

                View.OnClickListener refreshEvent = this::onErrorCardRefreshed;

                View.OnClickListener dismissEvent = this::onErrorCardDismissed;

                // Creation goes through an overridable factory so subclasses can supply their own
                // card.
                mErrorCardVH = createErrorCardVH(mErrorContainer, refreshEvent, dismissEvent);
                // Set up once here. Later changes only toggle the container's visibility.
                mErrorCardVH.setupErrorCard();
            }

            // The progress bar starts out visible, so the first load begins with it showing.
            showProgressBar();
        }
        catch (Exception ex)
        {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }

    }

    /**
     * Override this to return a different ErrorCardVH. The default builds one on the given
     * container with both handlers.
     */
    protected ErrorCardVH createErrorCardVH(ViewGroup container, View.OnClickListener refreshEvent, View.OnClickListener dismissEvent)
    {
        return new ErrorCardVH(container, refreshEvent, dismissEvent);
    }

    /**
     * Tapping the card body does nothing by default.
     */
    protected void onErrorCardTapped(View view)
    {

    }

    // Events for the Error Card View Holder
    protected void onErrorCardRefreshed(View view) {
        try
        {
            // Refresh simply restarts the whole load. If mContent is set, the cached group is used
            // again.
            loadContent();
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    protected void onErrorCardDismissed(View view) {
        try
        {
            // Dismissing is ignored once the fragment is not usable.
            if (usable()) {
                hideErrorCard();
            }
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    /**
     * Show/Hide Card Methods
     **/
    protected void hideErrorCard() {
        try
        {
            // usable() is checked before posting and again inside the runnable, because the
            // fragment can stop being usable before the post runs.
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    try {
                        if (usable()) {
                            // Comparing with GONE first skips a redundant visibility change.
                            if (mErrorContainer != null && mErrorContainer.getVisibility() != View.GONE) {
                                mErrorContainer.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        internalException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(internalException);
                    }
                });
            } // end usable
        } catch (Exception ex) {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    /** PageFragment Error Methods **/
    protected void showErrorCard()
    {
        try
        {
            // This mirrors hideErrorCard. Nothing is posted without a usable fragment and a UI
            // handler.
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    try {
                        if (usable()) {
                            // Comparing with VISIBLE first skips a redundant visibility change.
                            if (mErrorContainer != null && mErrorContainer.getVisibility() != View.VISIBLE) {
                                mErrorContainer.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception ex) {
                        ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        internalException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(internalException);
                    }
                });

            } // end usable
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    protected void hideProgressBar() {
        try {
            // Hiding requires usable(), while showProgressBar below only needs mUIHandler.
            if (usable() && mUIHandler != null) {
                mUIHandler.post(() -> {
                    try {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        internalException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(internalException);
                    }
                });
            } // end if usable
        } catch (Exception ex) {
            // A progress bar error is reported without raising the error card.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex), false);
        }
    }

    protected void showProgressBar() {
        try {
            // This is not gated on usable(), so it also works during setupViews. The runnable
            // relies only on the mProgressBar null check.
            if (mUIHandler != null) {
                mUIHandler.post(() -> {
                    try {
                        if (mProgressBar != null)
                            mProgressBar.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        internalException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(internalException);
                    }
                });
            } // end mUIHandler not null

        } catch (Exception ex) {
            // As with hiding, a progress bar error does not raise the error card.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex), false);
        }
    }

    public void printPage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    // The page's cached content is passed as is, so it is null if that content was
                    // never loaded.
                    printPage(mContent.getPage().getPageContent());
                } else {
                    ContentException ex = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    ex.setInternalException(new Exception("Page is null when trying to print"));
                    // Printing without a page counts as a page failure and shows the error card.
                    onPageLoadFailed(ex);
                }
            } else {
                ContentException ex = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                ex.setInternalException(new Exception("Content is null when trying to print"));
                onPageLoadFailed(ex);
            }
        } catch (Exception ex) {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    public void sharePage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    // Only the page is checked for null, but the whole group is passed to the
                    // subclass.
                    sharePage(mContent);
                } else {
                    ContentException ex = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    ex.setInternalException(new Exception("Page is null when trying to share"));
                    onPageLoadFailed(ex);
                }
            } else {
                ContentException ex = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                ex.setInternalException(new Exception("Content is null when trying to share"));
                onPageLoadFailed(ex);
            }
        } catch (Exception ex) {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    /**
     * The id comes from the group's sides. For left "A" and right "B" with hasBoth() true, it
     * returns PSUtils.insertSeparator("A", "B"). If the right side is null it returns "A". If
     * hasBoth() is false, it falls through to the superclass id even when a left side exists.
     */
    @Override
    protected String getItemId()
    {
        try {
            if (mContent != null) {
                IContent leftContent = mContent.getLeft();

                if (leftContent != null) {
                    String leftId = leftContent.getId();

                    if (mContent.hasBoth()) {
                        IContent rightContent = mContent.getRight();
                        if (rightContent != null) {
                            return PSUtils.insertSeparator(leftId, rightContent.getId());
                        }
                        else
                        {
                            return leftId;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }

        return super.getItemId();
    }

    @Override
    public boolean update(PageGroup content)
    {
        // The superclass decides whether the content changed. Nothing is reloaded otherwise.
        boolean contentChanged = super.update(content);

        if (contentChanged) {
            try
            {
                // This runs before the reload. Any exception in either step is reported, and the
                // changed flag is still returned.
                updateOrientation();
                loadContent();
            }
            catch (Exception ex)
            {
                ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                internalException.setInternalException(ex);
                ReaderManager.getInstance().reportError(internalException);
            }
        }

        return contentChanged;
    }

    public void loadPage(String pageContentId, final IContentManager.IContentListener<PageGroup> pageListener) {
        try
        {
            // An empty or null id returns without calling the listener.
            if (!TextUtils.isEmpty(pageContentId)) {
                // This adds one more wrapper so that exceptions from the caller's listener are
                // reported rather than thrown back into getPage's callback.
                getPage(pageContentId, new IContentManager.IContentListener<PageGroup>() {
                    @Override
                    public void deliverContent(PageGroup pageGroup) {
                        try {
                            if (pageListener != null) {
                                pageListener.deliverContent(pageGroup);
                            }
                        } catch (Exception ex2) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex2);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }

                    @Override
                    public void failed(ContentException ex) {
                        try {
                            if (pageListener != null) {
                                pageListener.failed(ex);
                            }
                        } catch (Exception ex2) {
                            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            internalException.setInternalException(ex2);
                            ReaderManager.getInstance().reportError(internalException);
                        }
                    }
                }); // end getPage
            } // end !TextUtils.isEmpty(pageContentId)
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }
    }

    public void updateOrientation() {
        try
        {
            int orientation = getResources().getConfiguration().orientation;
        } catch (Exception ex) {
            // Errors here skip the error card.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex), false);
        }
    }

    protected boolean checkValidUniqueId()
    {
        // Loading is allowed by default: when there is no checker, when either id is empty, or
        // when an exception occurs.
        boolean canProceed = true;

        try {
            if(mUniqueIdChecker != null) {
                String currentInstanceId = mUniqueIdChecker.getCurrentUniqueId();
                String thisInstanceId = getUniqueId();

                // The comparison ignores case. For example, a current id "ABC" and this instance's
                // id "abc" proceed, while "ABC" and "XYZ" block the load.
                if(!TextUtils.isEmpty(currentInstanceId) && !TextUtils.isEmpty(thisInstanceId) && (!currentInstanceId.equalsIgnoreCase(thisInstanceId)))
                {
                    canProceed = false;
                }
            }
        }
        catch (Exception ex)
        {
            ContentException internalException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            internalException.setInternalException(ex);
            ReaderManager.getInstance().reportError(internalException);
        }

        return canProceed;
    }

    /**
     * The host implements this to report which unique id is currently active. Instances whose
     * getUniqueId differs do not load.
     */
    public interface Listener_UniqueIdChecker
    {
        String getCurrentUniqueId();
    }
}
