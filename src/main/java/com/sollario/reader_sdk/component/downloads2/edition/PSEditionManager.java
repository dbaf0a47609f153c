/*
 * Downloads an edition's pages and popups into its dir and deletes an edition's files and records,
 * each as a set of asynchronous steps counted down by a Completion. A download asks the content
 * manager for the edition, fetches every page, moves each page that is not bookmarked or saved
 * into the edition dir, and only after that marks the edition downloaded. A delete lists the
 * edition's pages, keeps the files of bookmarked or saved ones, clears both edition dirs and
 * removes the content records.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import android.app.Application;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.SimpleContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends DOWNLOAD_EDITION_STARTED, then DOWNLOAD_EDITION_FINISHED or DOWNLOAD_EDITION_FAILED, and
 * DELETED_EDITION, each with the edition's guid.
 */
public class PSEditionManager implements IEditionManager {
    private static final String TAG = "PS_" + PSEditionManager.class.getSimpleName();

    /**
     * Gives the edition dirs: downloads go to getEditionDir with true, and deletes clear both the
     * true and the false dir.
     */
    private final IPathManager mPathManager;

    public PSEditionManager(Application application, IPathManager pathManager) {
        mPathManager = pathManager;
    }

    @Override
    public void downloadEdition(final String editionGuid, final LoadingCallback callback) {
        try {
            // STARTED goes out before any lookup, so listeners see it even when the edition can't
            // be fetched, and DOWNLOAD_EDITION_FAILED then follows.
            notify(Action.ActionName.DOWNLOAD_EDITION_STARTED, editionGuid);
            final IContentManager contentManager = ReaderManager.getInstance().getContentManager();
            contentManager.getEdition(editionGuid, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection content) {
                    try {
                        // The cast assumes getEdition delivers a ReaderEdition; any other type
                        // throws and is sent to failed below.
                        ReaderEdition edition = (ReaderEdition) content;
                        // Copied so that adding popups doesn't change the edition's own page list.
                        List<BaseReaderPage> pages = new ArrayList<>(edition.getPages());
                        if (edition.getPopups() != null) {
                            pages.addAll(edition.getPopups());
                        }
                        // Two levels of counting: completion has one step, the
                        // setEditionDownloaded call, and files has one step per page and runs that
                        // call only when every page is done. Three pages and two popups give files
                        // 5 steps.
                        Completion completion = new Completion(1, Action.ActionName.DOWNLOAD_EDITION_FINISHED, editionGuid, callback);
                        // The edition is marked downloaded once all its files are in place.
                        Completion files = new Completion(pages.size(), null, editionGuid, new LoadingCallback() {
                            @Override
                            public void loaded(boolean launched) {
                                contentManager.setEditionDownloaded(editionGuid, completion.step());
                            }

                            @Override
                            public void failed(ContentException exception) {
                                // A page failure skips setEditionDownloaded and goes straight to
                                // completion, so FAILED is sent and the edition is never marked
                                // downloaded.
                                completion.done(exception);
                            }
                        });
                        // An edition with no pages has already finished files in its constructor,
                        // before this dir is asked for.
                        String dir = mPathManager.getEditionDir(editionGuid, true);
                        // Pages report to files independently; the order in which they finish
                        // doesn't matter, because only the count and the first failure are kept.
                        for (BaseReaderPage page : pages) {
                            downloadPage(contentManager, page, dir, files);
                        }
                    } catch (Exception e) {
                        // Routed to this listener's failed, so a bad edition still sends FAILED
                        // and answers the callback.
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    // A one-step Completion with FINISHED as its success action, so done with this
                    // exception sends DOWNLOAD_EDITION_FAILED and passes the exception to the
                    // callback.
                    new Completion(1, Action.ActionName.DOWNLOAD_EDITION_FINISHED, editionGuid, callback).done(exception);
                }
            });
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public void deleteEdition(final String editionGuid, final LoadingCallback callback) {
        try {
            final IContentManager contentManager = ReaderManager.getInstance().getContentManager();
            // The pages come from getPageListFromDb with default options; their flags decide which
            // files stay.
            contentManager.getPageListFromDb(editionGuid, new ContentOptions(), new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(List<? extends BaseReaderPage> pages) {
                    // Bookmarked and saved pages keep their files.
                    List<String> kept = new ArrayList<>();
                    for (BaseReaderPage page : pages) {
                        // A flagged page without a file path has nothing to keep; paths are made
                        // absolute so each file is named one way in the exclusion list.
                        if ((page.isBookmarked() || page.isDownloaded()) && page.getFullPath() != null) {
                            kept.add(new File(page.getFullPath()).getAbsolutePath());
                        }
                    }
                    // Three steps, the two dir deletions and the content records, and each reports
                    // to this Completion whether it succeeds, fails or finds no dir.
                    Completion completion = new Completion(3, Action.ActionName.DELETED_EDITION, editionGuid, callback);
                    deleteDir(mPathManager.getEditionDir(editionGuid, true), kept, completion);
                    // Both of the edition's dirs are cleared: the true one that downloads fill,
                    // and the false one.
                    deleteDir(mPathManager.getEditionDir(editionGuid, false), kept, completion);
                    // Runs alongside the file deletions, so the records are removed even if a dir
                    // fails; the callback gets the first failure recorded.
                    contentManager.deleteEdition(editionGuid, completion.step());
                }

                @Override
                public void failed(ContentException exception) {
                    // A failed delete sends no action at all, because finish only sends FAILED for
                    // downloads.
                    new Completion(1, Action.ActionName.DELETED_EDITION, editionGuid, callback).done(exception);
                }
            });
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Fetches the page, then moves it into the edition's dir unless it is kept as bookmarked or
     * saved.
     */
    private void downloadPage(final IContentManager contentManager, final BaseReaderPage page, final String dir, final Completion completion) {
        contentManager.getPageContent(page, new IContentManager.IContentListener<SimpleContent<?>>() {
            @Override
            public void deliverContent(SimpleContent<?> content) {
                // Bookmarked or saved pages are fetched but left where they are, and each still
                // counts as one finished step.
                if (page.isBookmarked() || page.isDownloaded()) {
                    completion.done(null);
                    return;
                }
                // The move is this page's one step in files, so a failed move fails the whole
                // download.
                contentManager.moveContent(page, dir, completion.step());
            }

            @Override
            public void failed(ContentException exception) {
                // A fetch failure counts the page as done and marks the whole download failed.
                completion.done(exception);
            }
        });
    }

    private void deleteDir(String dir, List<String> kept, final Completion completion) {
        // A missing dir counts as done, so the step total still reaches zero.
        if (!new File(dir).exists()) {
            completion.done(null);
            return;
        }
        ReaderManager.getInstance().getCacheManager().deleteCachedDir(dir, kept, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cacheEntry) {
                completion.done(null);
            }

            @Override
            public void failure(String error) {
                completion.done(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, new Exception(error)));
            }
        });
    }

    private static void notify(Action.ActionName name, String editionGuid) {
        // Every action carries the edition guid under EDITION_GUID, together with this class's
        // TAG.
        ReaderManager.getInstance().getActionManager().notify(new Action(name, TAG, Action.ActionParam.EDITION_GUID, editionGuid));
    }

    /**
     * Counts the steps of one download or delete down; the last one sends the action, if any (on
     * success), or DOWNLOAD_EDITION_FAILED (a failed download) and answers the callback.
     */
    private static class Completion {
        /**
         * Atomic because steps may finish on different background threads; finish runs once, when
         * the count reaches exactly zero, and any extra done calls only push it below zero.
         */
        private final AtomicInteger mRemaining;
        /**
         * Keeps only the first failure; compareAndSet drops the later ones.
         */
        private final AtomicReference<ContentException> mFailure = new AtomicReference<>();
        /**
         * Null for a download's inner files count, which then only hands its result on to its
         * callback.
         */
        private final Action.ActionName mSuccessAction;
        private final String mEditionGuid;
        private final LoadingCallback mCallback;

        Completion(int steps, Action.ActionName successAction, String editionGuid, LoadingCallback callback) {
            mRemaining = new AtomicInteger(steps);
            mSuccessAction = successAction;
            mEditionGuid = editionGuid;
            mCallback = callback;
            // With no steps nothing would ever call done, so finish runs here; a download of an
            // edition with no pages relies on this.
            if (steps == 0) {
                finish();
            }
        }

        /**
         * A listener that counts one step done, with its failure if it fails.
         */
        <T> IContentManager.IContentListener<T> step() {
            return new IContentManager.IContentListener<T>() {
                @Override
                public void deliverContent(T content) {
                    done(null);
                }

                @Override
                public void failed(ContentException exception) {
                    done(exception);
                }
            };
        }

        void done(ContentException failure) {
            if (failure != null) {
                mFailure.compareAndSet(null, failure);
            }
            if (mRemaining.decrementAndGet() == 0) {
                finish();
            }
        }

        private void finish() {
            try {
                ContentException failure = mFailure.get();
                if (failure == null) {
                    if (mSuccessAction != null) {
                        PSEditionManager.notify(mSuccessAction, mEditionGuid);
                    }
                    if (mCallback != null) {
                        mCallback.loaded(true);
                    }
                } else {
                    // Only a download sends FAILED; a failed delete or a failed inner files count
                    // sends no action.
                    if (mSuccessAction == Action.ActionName.DOWNLOAD_EDITION_FINISHED) {
                        PSEditionManager.notify(Action.ActionName.DOWNLOAD_EDITION_FAILED, mEditionGuid);
                    }
                    if (mCallback != null) {
                        mCallback.failed(failure);
                    }
                }
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.getInstance().reportError(ex);
            }
        }
    }
}
