/*
 * Manages bookmarked and saved (downloaded) reader pages: it marks or unmarks a page, moves the
 * page's stored files through the content manager, and queries bookmarked pages from the database.
 * Add and remove set the page's flag right away and pick a destination folder. They then call
 * moveContent with a listener: on failure it restores the flag and shows a toast, and on success
 * it notifies the action manager and then either passes the result to the caller's listener or
 * shows a toast. Bulk removal chains single removals one after another through a stack field.
 * Listing all bookmarks runs two database queries in order and merges them. The open methods
 * either load the reader or post an action, depending on the page type and configuration, and most
 * public methods report exceptions through ReaderManager rather than throwing them.
 */
package com.sollario.reader_sdk.component.bookmarks;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PSBookmarkManager implements IBookmarkManager {
    /**
     * Tag used for logs and as the source of actions and reported errors; it evaluates to
     * "PS_PSBookmarkManager".
     */
    private static final String TAG = "PS_" + PSBookmarkManager.class.getSimpleName();

    /**
     * Used for string resources and toasts; taken from ReaderManager in the constructor.
     */
    private Application mApplication;
    private IContentManager mContentManager;
    private IPathManager mPathManager;
    private ReaderManager mReaderManager;
    /**
     * Pages still waiting for removal in the current removeBookmarks chain. Each removeBookmarks
     * call replaces it with a new stack, and the chain's listener reads this field rather than a
     * local, so the stack in use is always the one the latest call created.
     */
    private Stack<IContent> mRemovalStack;

    /**
     * Any exception while getting the ReaderManager singleton or its context is reported rather
     * than thrown, so the fields assigned after the failing step stay null.
     */
    public PSBookmarkManager(IContentManager contentManager, IPathManager pathManager) {
        try {
            mReaderManager = ReaderManager.getInstance();
            mApplication = mReaderManager.getApplicationContext();

            mContentManager = contentManager;
            mPathManager = pathManager;
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * isBookmark picks which flag is toggled: true means the bookmark flag, false the downloaded
     * (saved page) flag. The page is removed when that flag is already set, and added otherwise.
     * For example, isBookmark false on a downloaded page removes it, while the same call on a page
     * that is bookmarked but not downloaded adds it. A null content does nothing.
     */
    @Override
    public void toggleBookmark(@Nullable IContent content, @Nullable PageCollection pageCollection,
                               boolean isBookmark, @Nullable IContentManager.IContentListener<IContent> completionListener) {
        try {
            if (content != null) {
                if ((content.isBookmarked() && isBookmark) || (content.isDownloaded() && !isBookmark)) {
                    removeBookmark(content, pageCollection, isBookmark, completionListener);
                } else {
                    addBookmark(content, pageCollection, isBookmark, completionListener);
                }
            }
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Sets the chosen flag before the move starts, so code that reads the page sees the new state
     * at once; the failure callback undoes it. Nothing happens unless the path manager returns a
     * non-empty path and the content is a BaseReaderPage.
     */
    @Override
    public void addBookmark(@Nullable final IContent content, @Nullable PageCollection pageCollection,
                            final boolean isBookmark, @Nullable final IContentManager.IContentListener<IContent> completionListener) {
        try {
            // Default destination; below, it is replaced by the content's current folder when the
            // page has to stay where it is.
            String destinationPath = mPathManager.getUpdatedPathForContent(content);
            if ((!TextUtils.isEmpty(destinationPath)) && (content instanceof BaseReaderPage)) {
                final BaseReaderPage page = (BaseReaderPage) content;

                //Create our success and failure listener callbacks
                IContentManager.IContentListener<IContent> listener = new IContentManager.IContentListener<IContent>() {
                    // Rolls back only the flag this call set, shows a toast, then reports the
                    // original exception wrapped in a ContentException; completionListener is not
                    // called on this path.
                    @Override
                    public void failed(ContentException exception) {
                        try {
                            String failString = null;
                            if (isBookmark) {
                                page.setIsBookmarked(false);
                                failString = mApplication.getString(R.string.bookmarksManager_addBookmarkFailed);

                                // A non-empty translated text overrides the string resource; the
                                // save-page branch has no translation lookup.
                                if (PSLanguageTranslations.getInstance() != null) {
                                    String translation = PSLanguageTranslations.getInstance().failedToAddBookmark;
                                    if ((translation != null) && (!TextUtils.isEmpty(translation))) {
                                        failString = translation;
                                    }
                                }
                            } else {
                                page.setIsDownloaded(false);

                                failString = mApplication.getString(R.string.bookmarksManager_savePageFailed);
                            }

                            PSUtils.displayToast(mApplication, failString);

                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(exception);
                            ReaderManager.getInstance().reportError(contentException);
                        }catch (Exception ex){
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }

                    @Override
                    public void deliverContent(IContent object) {
                        try {
                            String successString = null;
                            Action.ActionName actionName = null;
                            if (isBookmark) {
                                successString = mApplication.getString(R.string.bookmarksManager_addedBookmark);
                                actionName = Action.ActionName.BOOKMARK_ADDED;

                                if (PSLanguageTranslations.getInstance() != null) {
                                    String translation = PSLanguageTranslations.getInstance().bookmarkAdded;
                                    if ((translation != null) && (!TextUtils.isEmpty(translation))) {
                                        successString = translation;
                                    }
                                }
                            } else {
                                successString = mApplication.getString(R.string.bookmarksManager_savePage);
                                actionName = Action.ActionName.PAGE_SAVED;
                            }

                            // The action carries the ACTIVE state plus the edition and page ids;
                            // removeBookmark sends the matching action with DEFAULT.
                            Action action = new Action(actionName, TAG);
                            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
                            action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                            action.addParam(Action.ActionParam.PAGE_GUID, page.getId());

                            mReaderManager.getActionManager().notify(action);

                            // A caller that passes its own listener gets the original content, not
                            // the object handed to this callback, and sees no success toast; the
                            // toast appears only when there is no listener.
                            if (completionListener != null) {
                                completionListener.deliverContent(content);
                            } else {
                                PSUtils.displayToast(mApplication, successString);
                            }
                        } catch (Exception ex){
                            //Intercept exceptions and post to client
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                };

                //Mark the page; if it is already stored elsewhere, keep it in its current dir
                if (isBookmark) {
                    // Example: with isBookmark true and page.isDownloaded() true, destinationPath
                    // becomes content.getContentDir(); when neither the page nor the collection is
                    // downloaded, the path from getUpdatedPathForContent is kept.
                    page.setIsBookmarked(true);

                    if (page.isDownloaded() || (pageCollection != null && pageCollection.isDownloaded())) {
                        destinationPath = content.getContentDir();
                    }
                } else {
                    // Saving mirrors the bookmark case: a page that is already bookmarked, or that
                    // sits in a downloaded collection, stays in its current dir.
                    page.setIsDownloaded(true);

                    if (page.isBookmarked() || (pageCollection != null && pageCollection.isDownloaded())) {
                        destinationPath = content.getContentDir();
                    }
                }

                // The move runs with the flags already updated; the listener above handles the
                // outcome.
                mContentManager.moveContent(page, destinationPath, listener);
            }
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Mirror of addBookmark: clears the chosen flag first and sets it back in the failure
     * callback. It has the same preconditions: a non-empty updated path and a BaseReaderPage.
     */
    @Override
    public void removeBookmark(@Nullable final IContent content, @Nullable PageCollection pageCollection,
                               final boolean isBookmark, @Nullable final IContentManager.IContentListener<IContent> completionListener) {
        try {
            // When the page ends up with neither flag and no downloaded collection, this updated
            // path is where the page is moved.
            String destinationPath = mPathManager.getUpdatedPathForContent(content);
            if ((!TextUtils.isEmpty(destinationPath)) && (content instanceof BaseReaderPage)) {
                final BaseReaderPage page = (BaseReaderPage) content;

                //Create our success and failure listener callbacks
                IContentManager.IContentListener<IContent> listener = new IContentManager.IContentListener<IContent>() {
                    // Sets the flag back to true, then shows a toast.
                    @Override
                    public void failed(ContentException exception) {
                        try {
                            String failString = null;
                            if (isBookmark) {
                                page.setIsBookmarked(true);

                                failString = mApplication.getString(R.string.bookmarksManager_removeBookmarkFailed);

                                if (PSLanguageTranslations.getInstance() != null) {
                                    String translation = PSLanguageTranslations.getInstance().failedToRemoveBookmark;
                                    if ((translation != null) && (!TextUtils.isEmpty(translation))) {
                                        failString = translation;
                                    }
                                }
                            } else {
                                page.setIsDownloaded(true);

                                failString = mApplication.getString(R.string.bookmarksManager_deletePageFailed);
                            }

                            PSUtils.displayToast(mApplication, failString);
                        } catch (Exception ex){
                            //Intercept exceptions and post to client
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }

                        // This report sits outside the try, so the original exception is still
                        // reported even if restoring the flag or showing the toast throws.
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(exception);
                        ReaderManager.getInstance().reportError(contentException);
                    }

                    @Override
                    public void deliverContent(IContent object) {
                        try {
                            String successString = null;
                            Action.ActionName actionName = null;
                            if (isBookmark) {
                                successString = mApplication.getString(R.string.bookmarksManager_removedBookmark);
                                actionName = Action.ActionName.BOOKMARK_REMOVED;

                                if (PSLanguageTranslations.getInstance() != null) {
                                    String translation = PSLanguageTranslations.getInstance().bookmarkRemoved;
                                    if ((translation != null) && (!TextUtils.isEmpty(translation))) {
                                        successString = translation;
                                    }
                                }
                            } else {
                                successString = mApplication.getString(R.string.bookmarksManager_deletePage);
                                actionName = Action.ActionName.PAGE_DELETED;
                            }

                            // The DEFAULT state here pairs with ACTIVE in addBookmark.
                            Action action = new Action(actionName, TAG);
                            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                            action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                            action.addParam(Action.ActionParam.PAGE_GUID, page.getId());

                            mReaderManager.getActionManager().notify(action);
                            // Unlike addBookmark, this passes the caller's listener the object
                            // from moveContent. removeBookmarks relies on this call to advance its
                            // chain, because it passes its own listener in here.
                            if (completionListener != null) {
                                completionListener.deliverContent(object);
                            } else {
                                PSUtils.displayToast(mApplication, successString);
                            }
                        } catch (Exception ex){
                            //Intercept exceptions and post to client
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                };

                //Unmark the page; if it is still stored elsewhere, keep it in its current dir
                if (isBookmark) {
                    // Example: unbookmarking a page that is still downloaded keeps destinationPath
                    // at content.getContentDir(); unbookmarking a page that is neither downloaded
                    // nor in a downloaded collection moves it to the updated path.
                    page.setIsBookmarked(false);

                    if (page.isDownloaded() || (pageCollection != null && pageCollection.isDownloaded())) {
                        destinationPath = content.getContentDir();
                    }
                } else {
                    // Deleting a saved page keeps it in place when it is still bookmarked or its
                    // collection is downloaded.
                    page.setIsDownloaded(false);

                    if (page.isBookmarked() || (pageCollection != null && pageCollection.isDownloaded())) {
                        destinationPath = content.getContentDir();
                    }
                }

                mContentManager.moveContent(page, destinationPath, listener);
            }
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Removes pages one at a time, and each removal starts only after the previous one's success
     * callback. A Stack pops its last element first, so the list is processed from its end: for
     * [A, B, C] the order is C, B, A. The chain moves on only from a success callback, so a
     * removal that does not succeed leaves the remaining pages on the stack. A null list does
     * nothing.
     */
    @Override
    public void removeBookmarks(@Nullable List<IContent> contentList, @Nullable PageCollection collection,
                                final boolean isBookmark, @Nullable final IContentManager.IContentListListener<List<IContent>> completionListener) {
        try {
            if (contentList != null) {
                final IContentManager.IContentListener<IContent> removalListener = new IContentManager.IContentListener<IContent>() {

                    @Override
                    public void deliverContent(IContent object) {
                        try {
                            // Each successful removal pops the next page and reuses this same
                            // listener. The chain ends when the stack is empty, and the caller
                            // then gets the list.
                            if (mRemovalStack.size() > 0) {
                                // Every page in the chain uses the same collection and isBookmark
                                // values.
                                removeBookmark(mRemovalStack.pop(), collection, isBookmark, this);
                            } else if (completionListener != null) {
                                // The caller receives the original contentList, not the objects
                                // delivered by the moves.
                                completionListener.deliverContent(contentList);
                            }
                        } catch (Exception ex){
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            // Passes the exception straight to the caller's listener, without
                            // restoring or reporting anything itself.
                            completionListener.failed(exception);
                        } catch (Exception ex){
                            //Intercept exceptions and post to client
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                };

                // A new stack for each call. addAll copies the list's elements into it, so popping
                // does not change the caller's list.
                mRemovalStack = new Stack<>();
                mRemovalStack.addAll(contentList);

                // Starts the chain as a finished removal would, so an empty list completes at once.
                removalListener.deliverContent(null);
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Runs two queries in sequence: bookmarked edition ("normal") pages, then bookmarked popup
     * pages. It delivers both merged.
     */
    @Override
    public void getAllBookmarks(@Nullable final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> pageListListener = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void failed(ContentException exception) {
                    try {
                        // With a null topList, getOtherBookmarks delivers only popup pages, or
                        // fails if that query fails too.
                        getOtherBookmarks(null, contentListener);
                    } catch (Exception ex){
                        //Intercept exceptions and post to client
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void deliverContent(List<? extends BaseReaderPage> object) {
                    try {
                        getOtherBookmarks(object, contentListener);
                    } catch (Exception ex){
                        //Intercept exceptions and post to client
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };

            // First query: bookmarked pages of type "normal", with an empty edition guid, while
            // the per-edition methods below pass a guid or null.
            ContentOptions options = new ContentOptions();
            options.bookmarked = true;
            options.pageType = "normal";

            mContentManager.getPageListFromDb("", options, pageListListener);
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);

            // If starting the query throws, the caller also learns of it through failed, with the
            // exception attached.
            if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
            }
        }
    }

    /**
     * Fetches bookmarked popup pages and appends them to topList. If this query fails, a non-null
     * topList is still delivered. The listener's failed is called only when there is nothing to
     * deliver.
     */
    protected void getOtherBookmarks(final List<? extends BaseReaderPage> topList, @Nullable final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> pageListListener = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void failed(ContentException exception) {
                    try {
                        if (contentListener != null) {
                            // A non-null topList is delivered even when it is empty, so an empty
                            // first result followed by a failed popup query still reaches
                            // deliverContent with an empty list.
                            if (topList != null) {
                                contentListener.deliverContent(topList);
                            } else {
                                contentListener.failed(exception);
                            }
                        }
                    } catch (Exception ex){
                        //Intercept exceptions and post to client
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }

                @Override
                public void deliverContent(List<? extends BaseReaderPage> object) {
                    try {
                        List<BaseReaderPage> pages = new ArrayList<>();
                        if ((topList != null) && (topList.size() > 0)) {
                            // A non-empty topList is used as the result list itself, so the
                            // caller's list gains the popup pages. An empty or null one is
                            // replaced by a new list.
                            pages = (List<BaseReaderPage>) topList;
                        }

                        if ((object != null) && (object.size() > 0)) {
                            // Order is topList first, then popups. Example: 3 first-query pages
                            // and 2 popups deliver 5 pages, the 3 first.
                            pages.addAll(object);
                        }

                        // Without a listener the merged result is dropped.
                        if (contentListener != null) {
                            contentListener.deliverContent(pages);
                        }
                    } catch (Exception ex){
                        //Intercept exceptions and post to client
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(ex);
                        ReaderManager.getInstance().reportError(contentException);
                    }
                }
            };

            // Same query as in getAllBookmarks, except that the page type is "popup".
            ContentOptions options = new ContentOptions();
            options.bookmarked = true;
            options.pageType = "popup";

            mContentManager.getPageListFromDb("", options, pageListListener);
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);

            // If starting the popup query throws, the pages already in topList are not delivered;
            // the caller gets failed instead.
            if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
            }
        }
    }

    @Override
    public void getBookmarksForEdition(@Nullable PageCollection edition,
                                       @Nullable final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            String editionGuid = null;

            // A null edition passes a null guid on to getBookmarksForEditionGuid.
            if (edition != null) {
                editionGuid = edition.getEditionGuid();
            }

            getBookmarksForEditionGuid(editionGuid, contentListener);
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void getBookmarksForEditionGuid(@Nullable String editionGuid,
                                           @Nullable final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try {
            ContentOptions options = new ContentOptions();
            options.bookmarked = true;
            // pageType is left null here, while getAllBookmarks sets "normal" or "popup", so this
            // result comes from one query instead of two merged ones.
            options.pageType = null;

            // Results and failures go straight to the caller's listener, with no merging or
            // fallback.
            mContentManager.getPageListFromDb(editionGuid, options, contentListener);
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Nullable
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarks() {
        // Delegates with a null edition, which becomes a null guid in
        // getLiveBookmarksForEditionGuid.
        return getLiveBookmarksForEdition(null);
    }

    @Nullable
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(@Nullable PageCollection edition) {
        String editionGuid = null;
        if (edition != null) {
            editionGuid = edition.getEditionGuid();
        }
        return getLiveBookmarksForEditionGuid(editionGuid);
    }

    @Nullable
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(@Nullable String editionGuid) {
        // Only the bookmarked filter is set; pageType keeps the ContentOptions default. This
        // method has no catch, so exceptions from the content manager reach the caller.
        ContentOptions options = new ContentOptions();
        options.bookmarked = true;

        return mContentManager.getLivePageListFromDb(editionGuid, options);
    }

    /**
     * Requires both page and collection. "normal" pages open the reader at the page's number and
     * then finish currentActivity; any other type is opened as a popup by posting OPEN_POPUP with
     * the page id and the collection.
     */
    @Override
    public void openBookmarkedPage(@Nullable AppCompatActivity currentActivity, @Nullable AppCompatActivity targetActivity,
                                   @Nullable ReaderPage page, @Nullable PageCollection collection, @Nullable ReaderLoadListener readerLoadListener) {
        try {
            if ((page != null) && (collection != null)) {
                String pageType = page.getPageType();

                ContentOptions options = new ContentOptions();
                options.pageType = pageType;

                if (pageType.equals("normal")) {
                    options.pageNum = page.getPageNum();

                    // On this path the collection is cast to ReaderEdition, and loadReader is
                    // called before currentActivity is finished.
                    mReaderManager.loadReader(currentActivity, targetActivity, (ReaderEdition) collection, options, readerLoadListener);
                    currentActivity.finish();
                } else {
                    // For popups the page id takes the place of the page number.
                    options.pageId = page.getId();

                    Action action = new Action(Action.ActionName.OPEN_POPUP, TAG);

                    //Notify our listeners
                    if (!TextUtils.isEmpty(options.pageId)) {
                        action.addParam(Action.ActionParam.POPUP_ID, options.pageId);
                        action.addParam(Action.ActionParam.EDITION, collection);

                        ReaderManager.getInstance().getActionManager().notify(action);
                    }
                }
            }
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void openBookmarkedPage(@Nullable AppCompatActivity currentActivity, @Nullable ReaderPage readerPage) {
        try {
            openBookmarkedPage(currentActivity, readerPage.getId(), readerPage.getEditionGuid(), readerPage.getPageType());
        } catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * All three strings must be non-empty, or nothing happens. pageType is only checked here and
     * does not otherwise change what this method does.
     */
    @Override
    public void openBookmarkedPage(@Nullable AppCompatActivity currentActivity, @Nullable String pageId,
                                   @Nullable String editionId, @Nullable String pageType) {
        try {
            if (!TextUtils.isEmpty(pageType) && !TextUtils.isEmpty(pageId) && !TextUtils.isEmpty(editionId)) {
                ArrayList<String> popupIds = new ArrayList<>(1);
                popupIds.add(pageId);

                ContentOptions contentOptions = new ContentOptions();

                //With a single reader instance, hand the edition id back as the activity result
                if (mReaderManager.getUseSingleReaderInstance()) {
                    Intent intent = new Intent();
                    intent.putExtra("arg_edition_id", editionId);
                    // The result is set before finish so that it is returned when the activity
                    // closes.
                    currentActivity.setResult(AppCompatActivity.RESULT_OK, intent);
                    currentActivity.finish();
                } else {
                    // Otherwise a reader is loaded for a one-element list holding the page id,
                    // with default options; the listener only logs the outcome.
                    mReaderManager.loadReader(currentActivity, popupIds, contentOptions, new ReaderLoadListener() {
                        @Override
                        public void loaded() {
                            Log.d(TAG, "loaded: NOT SINGLE INSTANCE");
                        }

                        @Override
                        public void failed(ContentException exception) {
                            Log.d(TAG, "failed: NOT SINGLE INSTANCE");
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
