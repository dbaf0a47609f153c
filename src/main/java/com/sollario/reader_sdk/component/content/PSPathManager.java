/*
 * Builds every storage path from the app's files dir (persistent) and cache dir (temp), each under
 * psreader/. Both per-page lookups go through getPathForState, which chooses between the saved dir
 * and the edition's temp dir. The updated path passes the opposite of the page's present state. A
 * failing lookup on the content is reported and gives null.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Layout: pages in <cache>/psreader/<edition>/, bookmarked and saved pages in
 * <files>/psreader/saved/<edition>/, downloaded editions in <files>/psreader/editions/<edition>/.
 */
public class PSPathManager implements IPathManager {
    private static final String TAG = "PS_" + PSPathManager.class.getSimpleName();

    private final Application mApplication;

    public PSPathManager(Application application) {
        mApplication = application;
    }

    @Override
    public String getPersistentCacheDir() {
        return mApplication.getFilesDir().getAbsolutePath() + "/psreader/";
    }

    @Override
    public String getTempCacheDir() {
        return mApplication.getCacheDir().getAbsolutePath() + "/psreader/";
    }

    @Override
    public String getUpdatedPathForContent(IContent content) {
        try {
            // Example: a page of edition E that is neither bookmarked nor saved gets
            // <files>/psreader/saved/E/; once bookmarked it gets <cache>/psreader/E/.
            return getPathForState(content, !(content.isBookmarked() || content.isDownloaded()));
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return null;
        }
    }

    @Override
    public String getCurrentPathForContent(IContent content) {
        try {
            // A null or empty dir falls through to the state-based path.
            if (!TextUtils.isEmpty(content.getContentDir())) {
                return content.getContentDir();
            }
            return getPathForState(content, content.isBookmarked() || content.isDownloaded());
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
            return null;
        }
    }

    @Override
    public String getEditionDir(String editionGuid, boolean downloaded) {
        // Example: guid E gives <files>/psreader/editions/E/ when downloaded, else
        // <cache>/psreader/E/.
        return downloaded ? getPersistentCacheDir() + "editions/" + editionGuid + "/" : getTempCacheDir() + editionGuid + "/";
    }

    private String getPathForState(IContent content, boolean saved) {
        // Both dirs are keyed by the content's parent id; unsaved pages always get the temp
        // edition dir, even when their edition is downloaded.
        return saved ? getPersistentCacheDir() + "saved/" + content.getParentId() + "/" : getEditionDir(content.getParentId(), false);
    }
}
