/*
 * Covers ReaderManager.init through SdkTestEnvironment.initSdk. A valid key must build every
 * manager, leave the expected unique id and store the key under app_apikey in system_preferences.
 * An empty or refused key must show its own error toast, leave no instance and store nothing. Two
 * tests clear the app's cache directory before a second init, which must then drop cache records
 * and page file names whose files vanished and recreate the check file. If the content cleanup
 * answers false, init must give false and toast the init-problem message.
 */
package com.sollario.reader_sdk;

import static com.sollario.reader_sdk.SdkTestEnvironment.apiKey;
import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.initSdk;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Job 1: ReaderManager.init, as the SDK's app calls it with the key from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderManagerInitTest {

    @Test
    public void goodKeyBuildsEveryManagerAndSavesTheKey() throws Exception {
        assertTrue(initSdk(apiKey()));
        ReaderManager rm = ReaderManager.getInstance();
        // The index in each assertion message tells which manager came back null.
        Object[] managers = {ReaderManager.getReaderLoader(), rm.getEncryptionManager(), rm.getSharingManager(),
                rm.getParserManager(), rm.getPathManager(), rm.getCacheManager(), rm.getDownloadsManager(),
                rm.getEndpointManager(), rm.getContentManager(), rm.getComparisonManager(), rm.getConfigManager(),
                rm.getActionManager(), rm.getImageManager(), rm.getStylingManager(), rm.getClassManager(),
                rm.getEditionManager(), rm.getPopupManager(), rm.getBookmarkManager(), rm.getMediaLoader(),
                rm.getCourierManager(), rm.getTTSManager(), rm.getAutoCleaner()};
        for (int i = 0; i < managers.length; i++) {
            assertNotNull("manager " + i, managers[i]);
        }
        // The renewal test expects the same unique id after the SDK is rebuilt.
        assertEquals("2c60291d-c20c-4780-9829-b3d9a12687cf", rm.getConfigManager().getUniqueId());
        assertEquals(apiKey(), app().getSharedPreferences("system_preferences", Context.MODE_PRIVATE).getString("app_apikey", null));
    }

    @Test
    public void missingOrRefusedKeyToastsAndGivesFalse() throws Exception {
        assertFalse(initSdk(""));
        // The toast may come after initSdk returns, so the test waits for its text.
        waitFor(() -> app().getString(R.string.error_apimissing).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ReaderManager.getInstance());

        // A non-empty key the server refuses must fail the same way, with its own message.
        assertFalse(initSdk("not-the-key"));
        waitFor(() -> app().getString(R.string.error_apiinvalid).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ReaderManager.getInstance());
        // Neither failed key may be left behind for a later renewal.
        assertFalse(app().getSharedPreferences("system_preferences", Context.MODE_PRIVATE).contains("app_apikey"));
    }

    @Test
    public void clearedCacheCleansContentAndCacheRecordsBeforeTheVerdict() throws Exception {
        ReaderManager rm = SdkTestEnvironment.startSdk();
        // Downloading the publication endpoint creates a cache record for this URL, which the
        // second init should drop.
        String url = rm.getEndpointManager().getPublicationEndpoint(rm.getConfigManager().getUniqueId(), null);
        AtomicReference<Object> got = new AtomicReference<>();
        ContentOptions options = new ContentOptions();
        options.apiKey = apiKey();
        // Both outcomes go into one reference, so the wait ends on either and the type check tells
        // which came.
        rm.getDownloadsManager().download(app(), url, options, new IDownloadsManager.IDownloaderListener() {
            @Override
            public void downloadComplete(String urlRequested, CachedObject downloadedObject, GenericRequest<?> completedRequest) {
                got.set(downloadedObject);
            }

            @Override
            public void failed(String urlRequested, GenericRequest<?> completedRequest, ContentException exception) {
                got.set(exception);
            }
        });
        waitFor(() -> got.get() != null);
        assertTrue(got.get() instanceof CachedObject);

        File pageFile = new File(rm.getPathManager().getTempCacheDir(), "e1/p1.pdf");
        FileUtils.writeStringToFile(pageFile, "%PDF", "UTF-8");
        ReaderPage page = new ReaderPage();
        page.setId("p1");
        page.setParentId("e1");
        page.setPageType("normal");
        page.setContentDir(pageFile.getParent() + "/");
        page.setFileName(pageFile.getName());
        // fetch waits until insertPage answers its listener.
        SdkTestEnvironment.<BaseReaderPage>fetch(listener -> rm.getContentManager().insertPage(page, listener));

        // the user clears the app's cache; the next start finds the check file gone
        FileUtils.cleanDirectory(app().getCacheDir());
        // Even after clearing, init must still give true once cleanup succeeds.
        assertTrue(initSdk(apiKey()));
        ReaderManager renewed = ReaderManager.getInstance();

        got.set(null);
        // If the cache manager still found a CachedObject for the URL, the record of the deleted
        // download would have survived.
        renewed.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cacheEntry) {
                got.set(cacheEntry);
            }

            @Override
            public void failure(String error) {
                got.set(error);
            }
        });
        waitFor(() -> got.get() != null);
        assertFalse("record of a vanished file dropped", got.get() instanceof CachedObject);

        ContentOptions pageOptions = new ContentOptions();
        pageOptions.pageType = "normal";
        pageOptions.pageId = "p1";
        // The page is read back by parent id, type and page id; cleanup must have cleared its file
        // name.
        ReaderPage stored = (ReaderPage) SdkTestEnvironment.<BaseReaderPage>fetch(listener -> renewed.getContentManager().getPageFromDb("e1", pageOptions, listener));
        assertNull("page forgets its vanished file", stored.getFileName());
        // The check file must be written again, so its absence on a later start again signals a
        // cleared cache.
        assertTrue(new File(app().getCacheDir(), "psReaderCacheCheck").exists());
    }

    @Test
    public void failedContentCleanupAfterClearedCacheGivesFalse() throws Exception {
        ReaderManager rm = SdkTestEnvironment.startSdk();
        // The override answers false at once, so the verdict shows what init does when cleanup
        // fails.
        rm.setContentManager(new PSContentManager(app(), rm.getEndpointManager(), rm.getDownloadsManager(), rm.getParserManager(), rm.getPathManager()) {
            @Override
            public void dbCleanup(ReaderManager.StartupListener listener) {
                listener.startupVerdict(false);
            }
        });
        // Clearing the cache sends the next init down the cleanup path.
        FileUtils.cleanDirectory(app().getCacheDir());
        int toasts = ShadowToast.shownToastCount();
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        // init is called directly so the verdict can be captured from its callback.
        ReaderManager.init(app(), apiKey(), verdict::set);
        waitFor(() -> verdict.get() != null);
        assertFalse(verdict.get());
        // The toast may come after the verdict, so the test waits for a new one before checking
        // its text.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app().getString(R.string.error_initproblem), ShadowToast.getTextOfLatestToast());
    }
}
