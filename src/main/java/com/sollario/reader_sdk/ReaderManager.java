/*
 * Holds one process-wide set of SDK managers in static fields and drives startup and renewal. init
 * builds the core managers, then on a worker thread checks whether a marker file in the app cache
 * directory survived since the last run, and runs database cleanups first if it did not. It then
 * downloads a config from the init endpoint with the API key and stores the parsed config. On the
 * main thread it registers activity lifecycle callbacks, builds the other managers and saves the
 * key, and the auto cleaner or a direct call then delivers the StartupListener verdict. A missing
 * key, a failed download or a negative cleanup verdict instead runs cancelInitialization, which
 * nulls most managers and answers false. checkReaderManagerAlive rebuilds the SDK from the saved
 * key and persisted config, and errors are routed through reportError as actions.
 */
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.access.IAccessManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.adverts.IAdvertManager;
import com.sollario.reader_sdk.component.automation.IAutoCleaner;
import com.sollario.reader_sdk.component.automation.PSAutoCleanerAfterDays;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IComparisonManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.ICourierManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.content.ITTSManager;
import com.sollario.reader_sdk.component.content.PSComparisonManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.content.PSCourierManager;
import com.sollario.reader_sdk.component.content.PSPathManager;
import com.sollario.reader_sdk.component.content.PSTTSManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.encryption.IEncryptionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.localization.ILocalizationManager;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.component.parser.config.PSConfigParser;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.IMediaLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.PSMediaLoader;
import com.sollario.reader_sdk.component.reader.popups.IPopupManager;
import com.sollario.reader_sdk.component.reader.popups.PSPopupManager;
import com.sollario.reader_sdk.component.sharing.ISharingManager;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ReaderManager {

    /**
     * Source tag for every ContentException built here and for most log lines; the saved-config
     * and version logs use their own tags.
     */
    private static final String TAG = "PS_" + ReaderManager.class.getSimpleName();
    /**
     * Bound to the main looper, so the runnables posted by completeInitialization and
     * checkReaderManagerAlive run loadReaderManagerContents (callback registration, manager
     * construction) on the UI thread.
     */
    private static Handler mInitHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by each initManagers call and set to null by cancelInitialization, so getInstance
     * returns null before init, after a failed init, and after cancellation.
     */
    private static ReaderManager sInstance;
    /**
     * Every manager is static, so all ReaderManager objects share them; the instance getters and
     * setters further down read and write these same fields.
     */
    private static PSReaderLoader sReaderLoader;
    private static Application.ActivityLifecycleCallbacks sLifecycleCallbacks;
    private static IEncryptionManager sEncryptionManager;
    private static ISharingManager sSharingManager;
    private static IParserManager sParserManager;
    private static IPathManager sPathManager;
    private static ICacheManager sCacheManager;
    private static IDownloadsManager sDownloadsManager;
    private static IEndpointManager sEndpointManager;
    private static IContentManager sContentManager;
    private static IComparisonManager sComparisonManager;
    private static IConfigManager sConfigManager;
    private static IActionManager sActionManager;
    private static IImageManager sImageManager;
    private static IStylingManager sStylingManager;
    private static PSClassManager sClassManager;
    private static IEditionManager sEditionManager;
    private static IPopupManager sPopupManager;
    /**
     * The access, advert and localization managers are only assigned through their setters; init
     * never builds them, and cancelInitialization does not clear them.
     */
    private static IAccessManager sAccessManager;
    private static IBookmarkManager sBookmarkManager;
    private static IMediaLoader sMediaLoader;
    private static ICourierManager sCourierManager;
    private static IAdvertManager sAdvertManager;
    private static IAutoCleaner sAutoCleaner;
    private static ITTSManager sTTSManager;
    private static ILocalizationManager sLocalizationManager;


    /**
     * Package name read in the constructor and used to build the kill-reader broadcast action; it
     * stays null if the constructor's try block fails first.
     */
    private String mApplicationId;
    /**
     * Written by loadReaderManagerContents on every init or renewal.
     */
    public static String PACKAGE_NAME;
    /**
     * The first ReaderContainerActivity created while mActivityCount is 0 becomes the parent,
     * unless a parent is already set. It is cleared once the count returns to 0.
     */
    private Activity mParent;

    private String mAPIKey;
    /**
     * Only the ReaderEdition loadReader overload assigns this; the JSON, edition-id and page-id
     * overloads leave it unchanged.
     */
    public static ReaderLoadListener sReaderLoadListener = null;
    public static long sReaderActivityHash = -1;
    /**
     * Defaults to true and is only read back through getUseSingleReaderInstance.
     */
    private boolean mUseSingleReaderInstance = true;
    private Application mApplication;
    /**
     * Number of live ReaderContainerActivity instances. It is raised in onActivityCreated and
     * lowered in onActivityDestroyed by the registered lifecycle callbacks.
     */
    private int mActivityCount = 0;
    /**
     * Stays null until loadReaderManagerContents runs, so addFragToReference ignores fragments
     * passed before then. That method also swaps in a new empty list on every run.
     */
    private List<WeakReference<Fragment>> fragList;
    private boolean mIsInitialized = false;

    private boolean mAutoKillActivities;

    /**
     * Stores the application and sets the global debug flag from the psutils_isdebug boolean
     * resource. A failure is passed to reportError, which does nothing while no action manager
     * exists, as during the first initManagers call.
     */
    public ReaderManager(Application application) {
        this.mApplication = application;
        try {
            Consts.isDebug = application.getResources().getBoolean(R.bool.psutils_isdebug);
            this.mApplicationId = application.getPackageName();
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            reportError(ex);
        }
    }

    /**
     * Returns whatever initManagers or loadReaderManagerContents last stored. Callers must expect
     * null before init completes its first step and after cancelInitialization.
     */
    public static ReaderManager getInstance() {
        return sInstance;
    }

    public static PSReaderLoader getReaderLoader() {
        return sReaderLoader;
    }

    /**
     * An instance method that writes the shared static loader. The next loadReaderManagerContents
     * replaces it with a new PSReaderLoader.
     */
    public void setReaderLoader(PSReaderLoader sReaderLoader) {
        ReaderManager.sReaderLoader = sReaderLoader;
    }

    /**
     * Returns at once; the outcome reaches startupListener later, from a worker or main-thread
     * callback. The listener gets exactly one verdict on the paths traced here, but an exception
     * inside the downloadComplete callback is only reported and produces no verdict.
     */
    public static void init(Application application, final String api_key, final StartupListener startupListener) {
        try {
            // An existing instance from an earlier init or renewal keeps its core managers.
            // Otherwise initManagers builds them along with a new sInstance.
            if (sInstance == null) {
                initManagers(application);
            }

            // The file check, the optional cleanup and the config request all start on the
            // PSThreadManager pool, off the calling thread.
            PSThreadManager.getInstance().submit(() -> {

                //On the first run, write a cache check file and mark init as having run.
                //On later runs, a missing cache check file means the cache was cleared since the last run.
                File mCacheCheckFile = getInstance().getCacheCheckFile();
                // The flag defaults to true, so a fresh install writes the marker. If that write
                // fails, the error is reported but the flag is still set to false, so the next run
                // finds no file and takes the cleanup path.
                if (ReaderPreferences.getInternalPrefs().getBoolean("firstInit", true)) {
                    getInstance().writeCacheCheckFile(mCacheCheckFile);
                    ReaderPreferences.addInternalPref("firstInit", false);
                } else {
                    if (!mCacheCheckFile.exists()) {
                        Log.d(TAG, "PSCacheManager: cache cleared");
                        // Flag on the singleton, read a few lines below to choose between
                        // onCacheCheckFailed and continuing straight away.
                        sInstance.mCacheCheckFailed = true;
                    }
                }

                // One continuation serves both paths: it runs directly with true, or later with
                // the combined verdict of the two database cleanups. A false verdict cancels with
                // error_initproblem, and an empty key cancels with error_apimissing before any
                // request is made.
                StartupListener listener = verdict -> {
                    if (verdict) {
                        if (!TextUtils.isEmpty(api_key)) {
                            // On success the response bytes are decoded as UTF-8 and parsed with
                            // PSConfigParser. A result that is not a PSConfig, such as null,
                            // leaves the config manager untouched, but initialization still
                            // completes.
                            IDownloadsManager.IDownloaderListener configListener = new IDownloadsManager.IDownloaderListener() {
                                @Override
                                public void downloadComplete(String urlRequested, CachedObject downloadedObject, GenericRequest<?> completedRequest) {
                                    try {
                                        Object config = sParserManager.parse(new PSConfigParser(), new String(downloadedObject.data, Charset.forName("UTF-8")), null);
                                        if (config instanceof PSConfig) {
                                            sConfigManager.setConfig((PSConfig) config);
                                        }
                                        // Hands over to the main thread. From here, the auto
                                        // cleaner (or a direct true) delivers the verdict.
                                        completeInitialization(application, api_key, startupListener);
                                    } catch (Exception e) {
                                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ex.setInternalException(e);
                                        getInstance().reportError(ex);
                                    }
                                }
                                @Override
                                public void failed(String urlRequested, GenericRequest<?> completedRequest, ContentException exception) {
                                    try {
                                        cancelInitialization(application, R.string.error_apiinvalid, startupListener);
                                    } catch (Exception e) {
                                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ex.setInternalException(e);
                                        getInstance().reportError(ex);
                                    }
                                }
                            };

                            // The endpoint comes from the endpoint manager. The key and cache
                            // strategy travel in ContentOptions rather than in the URL string
                            // built here.
                            String url = sEndpointManager.getInitEndpoint().toString();
                            ContentOptions options = new ContentOptions();
                            options.apiKey = api_key;
                            options.cacheStrategy = "prefer_network";

                            // The listener above receives the result. Which thread invokes it is
                            // decided by the downloads manager.
                            sDownloadsManager.download(application, url, options, configListener);
                        } else {
                            cancelInitialization(application, R.string.error_apimissing, startupListener);
                        }
                    } else {
                        cancelInitialization(application, R.string.error_initproblem, startupListener);
                    }
                };
                // Reads the flag written a few lines above in this same task, so the cache check
                // always finishes before the config request.
                if (sInstance.mCacheCheckFailed) {
                    sInstance.onCacheCheckFailed(listener);
                } else {
                    listener.startupVerdict(true);
                }
            });

        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
            cancelInitialization(application, R.string.error_initproblem, startupListener);
        }
    }

    /**
     * Posts to the main thread. If sAutoCleaner exists, its cleanUp receives the caller's listener
     * and is responsible for the final verdict; otherwise true is sent directly.
     */
    protected static void completeInitialization(Application application, String api_key, StartupListener startupListener) {

        //Finish in UI thread
        mInitHandler.post(() -> {
            try {
                // This method catches its own exceptions and only reports them, so a failure
                // inside it does not reach the catch below, and startup continues to the cleaner.
                loadReaderManagerContents(application, api_key);
                if (sAutoCleaner != null) {
                    sAutoCleaner.cleanUp(startupListener);
                } else {
                    if (startupListener != null) {
                        startupListener.startupVerdict(true);
                    }
                }
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                getInstance().reportError(ex);
                try {
                    // Nested in its own try so that a failure while cancelling, such as a missing
                    // resource, is reported rather than escaping the posted runnable.
                    cancelInitialization(application, R.string.error_initproblem, startupListener);
                } catch (Exception ee) {
                    ContentException exx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    exx.setInternalException(ee);
                    getInstance().reportError(exx);
                }
            }
        });
    }

    /**
     * Registers a fresh lifecycle callback object on every call, in place of the one an earlier
     * init or renewal registered, so each ReaderContainerActivity raises mActivityCount once.
     */
    protected static void loadReaderManagerContents(Application application, String api_key) {
        try {
            application.unregisterActivityLifecycleCallbacks(sLifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(sLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    try {
                        if (sInstance != null) {
                            if (activity instanceof ReaderContainerActivity) {
                                // Only the first reader activity after the count reaches zero can
                                // claim the parent slot, and only if no parent was set elsewhere.
                                // Later reader activities leave it unchanged.
                                if (sInstance.mActivityCount == 0) {
                                    if (sInstance.getParent() == null) {
                                        sInstance.setParent(activity);
                                    }
                                }

                                // Counts every ReaderContainerActivity created. A re-creation
                                // after a configuration change is balanced by the matching
                                // onActivityDestroyed call.
                                sInstance.mActivityCount++;
                            }

                            // The direction is applied once, at creation. A later
                            // setRightToLeftMode affects only BaseActivity windows created
                            // afterwards.
                            if(activity instanceof BaseActivity) {
                                View rootView = activity.getWindow().getDecorView();
                                // If sConfigManager has been nulled by cancelInitialization, the
                                // resulting exception is caught below and reported.
                                rootView.setLayoutDirection(PSUtils.getLayoutDirectionFromConfigSetting(sConfigManager.isRightToLeft()));
                            }
                        }

                    } catch (Exception e) {
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(e);
                        getInstance().reportError(ex);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (sInstance != null) {
                        if (activity instanceof ReaderContainerActivity) {
                            sInstance.mActivityCount--;
                        }
                        if (sInstance.mActivityCount == 0){
                            if (sInstance.getParent() != null) {
                                sInstance.setParent(null);
                            }
                        }
                    }
                }
            });

            PACKAGE_NAME = application.getPackageName();
            // Normally already set by initManagers. A new instance is created here only when it is
            // null, for example after cancelInitialization; in that case the core managers remain
            // null.
            if (sInstance == null) {
                sInstance = new ReaderManager(application);
            }
            // These managers are rebuilt on every init or renewal, which replaces any
            // implementation installed earlier through the setters, including a custom action
            // manager.
            sReaderLoader = new PSReaderLoader();
            sEncryptionManager = new PSEncryptionManager();
            sSharingManager = new PSSharingManager();
            sComparisonManager = new PSComparisonManager();
            sActionManager = new PSActionManager();
            sImageManager = new PSImageManager(application);
            sStylingManager = new PSStylingManager();
            sClassManager = new PSClassManager();
            // The edition and bookmark managers take the path and content managers built in
            // initManagers, so initManagers must run before this method for them to receive
            // non-null values.
            sEditionManager = new PSEditionManager(application, sPathManager);
            sPopupManager = new PSPopupManager();
            sBookmarkManager = new PSBookmarkManager(sContentManager, sPathManager);
            sCourierManager = new PSCourierManager(application);
            sTTSManager = new PSTTSManager(application);
            sMediaLoader = new PSMediaLoader();

            // Each run starts with an empty list, dropping fragments registered under the previous
            // initialization.
            sInstance.fragList = new ArrayList<WeakReference<Fragment>>();
            sInstance.mAPIKey = api_key;
            sInstance.mIsInitialized = true;

            //Save in SharedPreferences for auto renewal
            SharedPreferences.Editor editor = application.getSharedPreferences("system_preferences", Context.MODE_PRIVATE).edit();
            // checkReaderManagerAlive reads this entry to rebuild the SDK. apply writes to disk
            // asynchronously.
            editor.putString("app_apikey", api_key).apply();

            //Output PDFTron version
            try {
                // PDFNet.getVersion can throw PDFNetException. It is caught here on its own so
                // that a failure still lets the remaining steps finish.
                if(PSUtils.isDebug()) {
                    Log.d("version",String.valueOf(PDFNet.getVersion()));
                }
            } catch (PDFNetException e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                getInstance().reportError(ex);
            }

            if (PSUtils.isDebug()) {
                Log.d(TAG, "SDK Initialized!");
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
        }
    }

    /**
     * Shows the message as a toast, nulls most managers and the singleton, and then answers false.
     * Because sInstance is already null when the listener runs, getInstance returns null inside
     * it, and the lifecycle callbacks stay registered but skip their work.
     */
    protected static void cancelInitialization(Context context, int errorMessageId, StartupListener startupListener) {
        try {
            // If the resource lookup or the toast throws, none of the fields below are cleared and
            // the listener receives no verdict.
            PSUtils.displayToast(context, context.getResources().getString(errorMessageId));
            sReaderLoader = null;
            sEncryptionManager = null;
            sSharingManager = null;
            sParserManager = null;
            sPathManager = null;
            sCacheManager = null;
            sDownloadsManager = null;
            sEndpointManager = null;
            sContentManager = null;
            sComparisonManager = null;
            sConfigManager = null;
            // From this point reportError has no action manager, so later errors are silently
            // dropped.
            sActionManager = null;
            sImageManager = null;
            sStylingManager = null;
            sClassManager = null;
            sEditionManager = null;
            sPopupManager = null;
            sBookmarkManager = null;
            sMediaLoader = null;
            sCourierManager = null;
            sInstance = null;
            sTTSManager = null;
            sAutoCleaner = null;

            if (startupListener != null) {
                startupListener.startupVerdict(false);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
        }
    }

    /**
     * Returns true if an instance exists. Otherwise it rebuilds the SDK from the API key saved by
     * loadReaderManagerContents (on the main thread at once, so an activity restored after the
     * process died finds it) and returns false if no key was saved.
     */
    public static boolean checkReaderManagerAlive(Application application) {
        boolean success = false;
        if (ReaderManager.getInstance() == null) {
            try{
                //Reader must recall init
                //Use system prefs content here

                SharedPreferences prefs = application.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
                // An empty default means no key was ever saved, and the method returns false
                // without building anything.
                String api_key = prefs.getString("app_apikey", "");

                if (!TextUtils.isEmpty(api_key)) {
                    // Renewal skips the cache check, the config download and the auto cleaner that
                    // init runs. It relies only on local assets and the persisted config.
                    initManagers(application);

                    //Load default config item state
                    String configAsset = FileManipUtils.loadAssetTextAsString(application, "defaultState.json");
                    if (configAsset != null) {
                        Object config = sParserManager.parse(new ConfigItemStateParser(), configAsset, null);
                        if (config instanceof PSConfigItemState) {
                            sConfigManager.setDefaultConfigItemState((PSConfigItemState) config);
                        }
                    }

                    //Load persisted config
                    Object config = ReaderManager.getSavedConfig("renewal_psconfigfile");
                    if (config instanceof PSConfig) {
                        sConfigManager.setConfig((PSConfig) config);
                    }

                    // When called off the main thread, the contents are only posted, so the method
                    // returns true before the remaining managers exist. On the main thread they
                    // are built before it returns.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        mInitHandler.post(() -> {
                            try {
                                loadReaderManagerContents(application, api_key);
                            } catch (Exception e) {
                                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                ex.setInternalException(e);
                                getInstance().reportError(ex);
                            }
                        });
                    } else {
                        loadReaderManagerContents(application, api_key);
                    }

                    Log.w(TAG, "ReaderManager renewed");
                    success = true;
                }
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                getInstance().reportError(ex);
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Always replaces sInstance with a new ReaderManager. The order matters: the path manager
     * comes first because the cache, downloads and content managers take it, and the content
     * manager also needs the endpoint, downloads and parser managers.
     */
    protected static void initManagers(Application application) {
        try {
            sInstance = new ReaderManager(application);
            sPathManager = new PSPathManager(application);
            sCacheManager =  new PSCacheManager(application, sPathManager);
            sDownloadsManager = new PSDownloadsManager(application, sCacheManager, sPathManager);
            sEndpointManager =  new PSEndpointManager();
            sParserManager =  new PSParserManager();
            sConfigManager =  new PSConfigManager();
            // Receives the new instance being built here, not any earlier singleton.
            sAutoCleaner = new PSAutoCleanerAfterDays(sInstance);
            sContentManager =  new PSContentManager(application, sEndpointManager, sDownloadsManager, sParserManager, sPathManager);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
        }
    }

    /**
     * Stores saveObject with Java serialization at <persistent cache dir>/renewal/<filename>,
     * replacing any earlier content. An empty filename or a null saveObject does nothing. A
     * non-serializable object, or a null sPathManager, ends in a reported error and no file.
     */
    public static void saveReaderConfig(Object saveObject, String filename) {

        try {
            // Skipped when filename is null or empty, or when there is nothing to save.
            if (!TextUtils.isEmpty(filename) && saveObject != null) {

                String path = sPathManager.getPersistentCacheDir() + "/renewal";
                if (path != null) {
                    try {
                        File dir = new File(path);
                        // The result is ignored. If the directory cannot be made, createNewFile or
                        // the stream below throws, and the error is reported.
                        dir.mkdirs();
                        String cacheFilePath = dir.getPath();
                        File file = new File(cacheFilePath, filename);
                        if (!file.exists())
                            file.createNewFile();

                        // FileOutputStream truncates an existing file, and try-with-resources
                        // closes both streams even when writeObject throws.
                        try (FileOutputStream fileout = new FileOutputStream(file);
                             ObjectOutputStream out = new ObjectOutputStream(fileout)) {
                            out.writeObject(saveObject);
                        }

                        if (PSUtils.isDebug()) {
                            Log.i("seiji", "File saved! " + filename);
                        }
                    } catch (Exception e) {
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(e);
                        getInstance().reportError(ex);
                    }
                }
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read. A read error is reported, not
     * thrown, so callers must check the type of the result, as checkReaderManagerAlive does with
     * instanceof.
     */
    public static Object getSavedConfig(String filename) {

        Object savedConfig = null;
        try {
            String path = sPathManager.getPersistentCacheDir() + "/renewal";
            if (path != null) {
                File dir = new File(path);
                // Creates the renewal directory even though this method only reads.
                dir.mkdirs();
                String cacheFilePath = dir.getPath();
                File file = new File(cacheFilePath, filename);

                if (file.exists()) {
                    try (FileInputStream filein = new FileInputStream(file);
                         ObjectInputStream in = new ObjectInputStream(filein)) {
                        // Deserializes whatever class was written. That class must still be
                        // loadable, or the read fails and null is returned.
                        savedConfig = in.readObject();
                    }

                    if (PSUtils.isDebug()) {
                        Log.d("seiji", "File loaded! " + filename);
                    }
                }
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            getInstance().reportError(ex);
        }
        return savedConfig;
    }

    /**
     * Wraps the exception as a THROWN_ERROR action carrying it under EXCEPTION and notifies the
     * action manager. With no action manager the report is dropped, and an exception from notify
     * is only printed, so this method never throws.
     */
    public void reportError(ContentException e) {
        try{
            if(getActionManager() != null){
                Action action = new Action(Action.ActionName.THROWN_ERROR, TAG);
                action.addParam(Action.ActionParam.EXCEPTION, e);
                getActionManager().notify(action);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // region Getters/Setters

    public IAccessManager getAccessManager() {
        return sAccessManager;
    }

    public void setAccessManager(IAccessManager accessManager) {
        ReaderManager.sAccessManager = accessManager;
    }

    public IActionManager getActionManager() {
        return sActionManager;
    }

    public void setActionManager(IActionManager sActionManager) {
        ReaderManager.sActionManager = sActionManager;
    }

    public IAdvertManager getAdvertManager() {
        return sAdvertManager;
    }

    public void setAdvertManager(IAdvertManager sAdvertManager) {
        ReaderManager.sAdvertManager = sAdvertManager;
    }

    /**
     * Returns this object's own Application, unlike the other getters, which return shared
     * statics.
     */
    public Application getApplicationContext() {
        return mApplication;
    }

    public IBookmarkManager getBookmarkManager() {
        return sBookmarkManager;
    }

    public void setBookmarkManager(IBookmarkManager sBookmarkManager) {
        ReaderManager.sBookmarkManager = sBookmarkManager;
    }

    public ICacheManager getCacheManager() {
        return sCacheManager;
    }

    public void setCacheManager(ICacheManager sCacheManager) {
        ReaderManager.sCacheManager = sCacheManager;
    }

    public PSClassManager getClassManager() {
        return sClassManager;
    }

    public void setClassManager(PSClassManager sClassManager) {
        ReaderManager.sClassManager = sClassManager;
    }

    public IConfigManager getConfigManager() {
        return sConfigManager;
    }

    public void setConfigManager(IConfigManager sConfigManager) {
        ReaderManager.sConfigManager = sConfigManager;
    }

    public IContentManager getContentManager() {
        return sContentManager;
    }

    public void setContentManager(IContentManager sContentManager) {
        ReaderManager.sContentManager = sContentManager;
    }

    public ITTSManager getTTSManager() {
        return sTTSManager;
    }

    public void setTTSManager(ITTSManager sTTSManager) {
        ReaderManager.sTTSManager = sTTSManager;
    }

    public IComparisonManager getComparisonManager() {
        return sComparisonManager;
    }

    public void setComparisonManager(IComparisonManager sComparisonManager) {
        ReaderManager.sComparisonManager = sComparisonManager;
    }

    public IDownloadsManager getDownloadsManager() {
        return sDownloadsManager;
    }

    public void setDownloadsManager(IDownloadsManager sDownloadsManager) {
        ReaderManager.sDownloadsManager = sDownloadsManager;
    }

    public IEditionManager getEditionManager() {
        return sEditionManager;
    }

    public void setEditionManager(IEditionManager sEditionManager) {
        ReaderManager.sEditionManager = sEditionManager;
    }

    public IEncryptionManager getEncryptionManager() {
        return sEncryptionManager;
    }

    public void setEncryptionManager(IEncryptionManager sEncryptionManager) {
        ReaderManager.sEncryptionManager = sEncryptionManager;
    }

    public IEndpointManager getEndpointManager() {
        return sEndpointManager;
    }

    public void setEndpointManager(IEndpointManager sEndpointManager) {
        ReaderManager.sEndpointManager = sEndpointManager;
    }

    public IImageManager getImageManager() {
        return sImageManager;
    }

    public void setImageManager(IImageManager sImageManager) {
        ReaderManager.sImageManager = sImageManager;
    }

    public ILocalizationManager getLocalizationManager() {
        return sLocalizationManager;
    }

    public void setLocalizationManager(ILocalizationManager sLocalizationManager) {
        ReaderManager.sLocalizationManager = sLocalizationManager;
    }

    public IMediaLoader getMediaLoader() {
        return sMediaLoader;
    }

    public void setMediaLoader(IMediaLoader sMediaLoader) {
        ReaderManager.sMediaLoader = sMediaLoader;
    }

    public IParserManager getParserManager() {
        return sParserManager;
    }

    public void setParserManager(IParserManager sParserManager) {
        ReaderManager.sParserManager = sParserManager;
    }

    public IPopupManager getPopupManager() {
        return sPopupManager;
    }

    public void setPopupManager(IPopupManager sPopupManager) {
        ReaderManager.sPopupManager = sPopupManager;
    }

    public ISharingManager getSharingManager() {
        return sSharingManager;
    }

    public void setSharingManager(ISharingManager sSharingManager) {
        ReaderManager.sSharingManager = sSharingManager;
    }

    public IStylingManager getStylingManager() {
        return sStylingManager;
    }

    public void setStylingManager(IStylingManager sStylingManager) {
        ReaderManager.sStylingManager = sStylingManager;
    }

    public IPathManager getPathManager() {
        return sPathManager;
    }

    public void setPathManager(IPathManager sPathManager) {
        ReaderManager.sPathManager = sPathManager;
    }

    public ICourierManager getCourierManager() {
        return sCourierManager;
    }

    public void setCourierManager(ICourierManager sCourierManager) {
        ReaderManager.sCourierManager = sCourierManager;
    }

    public IAutoCleaner getAutoCleaner() {
        return sAutoCleaner;
    }

    public void setAutoCleaner(IAutoCleaner sAutoCleaner) {
        ReaderManager.sAutoCleaner = sAutoCleaner;
    }

    public boolean getUseSingleReaderInstance() {
        return mUseSingleReaderInstance;
    }

    public void setUseSingleReaderInstance(boolean mUseSingleReaderInstance) {
        this.mUseSingleReaderInstance = mUseSingleReaderInstance;
    }

    /**
     * -1 is the sentinel the four-argument overload treats as "start without a result".
     */
    public void loadActivity(AppCompatActivity currentActivity, Class destinationClazz) {
        loadActivity(currentActivity, destinationClazz, -1);
    }

    /**
     * Compares by identity with every stored entry and adds the fragment only if none match.
     * Entries whose fragment was collected stay in the list.
     */
    public void addFragToReference(Fragment fragment) {
        try {
            if (fragList != null) {
                boolean unique = true;
                for (WeakReference<Fragment> ref : fragList) {
                    Fragment stored = ref.get();

                    if (stored == fragment)
                        unique = false;
                }
                if (unique)
                    fragList.add(new WeakReference<Fragment>(fragment));
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    public void loadActivity(AppCompatActivity currentActivity, Class destinationClazz, int requestId) {
        try {
            loadActivity(currentActivity, destinationClazz, requestId, null);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    public void loadActivity(AppCompatActivity currentActivity, Class destinationClazz, Bundle payload) {
        try {
            loadActivity(currentActivity, destinationClazz, -1, payload);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * Payload extras are copied into the intent when present. Any requestId other than -1 goes
     * through startActivityForResult.
     */
    public void loadActivity(AppCompatActivity currentActivity, Class destinationClazz, int requestId, Bundle payload) {
        try {
            Intent intent = new Intent(currentActivity, destinationClazz);
            if (payload != null) {
                intent.putExtras(payload);
            }
            if (requestId != -1) {
                currentActivity.startActivityForResult(intent, requestId);
            } else {
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * With null options nothing happens and the listener is never called. With a null edition the
     * listener receives INVALID_EDITION. The static listener is replaced before the edition check.
     */
    public void loadReader(Context context, AppCompatActivity currentActivity, FragmentManager fragmentManager, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if (options != null) {
            try {
                sReaderLoadListener = readerLoadListener;
                if (edition != null) {
                    // If sReaderLoader is null, for example after cancelInitialization, the
                    // exception is caught below and reported, and the listener is not called.
                    sReaderLoader.loadEdition(context, currentActivity, fragmentManager, edition, options, readerLoadListener);
                } else if (readerLoadListener != null) {
                    readerLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                this.reportError(ex);
            }
        }
    }

    /**
     * Same as the six-argument form with a null fragment manager.
     */
    public void loadReader(Context context, AppCompatActivity currentActivity, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, currentActivity, null, edition, options, readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * Supplies a fresh default ContentOptions, so the null-options early return of the main
     * overload cannot occur from here.
     */
    public void loadReader(Context context, AppCompatActivity currentActivity, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, currentActivity, edition, new ContentOptions(), readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * A null activity selects the five-argument ReaderEdition overload, so this call still reaches
     * the main edition path.
     */
    public void loadReader(Context context, ReaderEdition edition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, null, edition, options, readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * Resolves to the four-argument AppCompatActivity overload, which adds default options, then a
     * null fragment manager.
     */
    public void loadReader(Context context, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, null, edition, readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * Null options make this a silent no-op. Unlike the edition path, the JSON is handed to the
     * loader without a null check and without setting sReaderLoadListener.
     */
    public void loadReader(Context context, JSONObject jEdition, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if (options != null) {
            try {
                sReaderLoader.loadJson(context, jEdition, options, readerLoadListener);
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                this.reportError(ex);
            }
        }
    }

    public void loadReader(Context context, JSONObject jEdition, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, jEdition, new ContentOptions(), readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }

    }

    /**
     * Passes the id unchecked to the loader; null options again return without calling the
     * listener.
     */
    public void loadReader(Context context, String editionId, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if (options != null) {
            try {
                sReaderLoader.loadEdition(context, editionId, options, readerLoadListener);
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                this.reportError(ex);
            }
        }
    }

    public void loadReader(Context context, String editionId, ReaderLoadListener readerLoadListener) {
        try {
            loadReader(context, editionId, new ContentOptions(), readerLoadListener);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }

    }

    /**
     * Passes the page id list through to the loader, with the same silent return on null options.
     */
    public void loadReader(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener readerLoadListener) {
        if (options != null) {
            try {
                sReaderLoader.loadPageIds(context, pageIds, options, readerLoadListener);
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                this.reportError(ex);
            }
        }
    }

    public Activity getParent() {
        return mParent;
    }

    public void setParent(Activity mParent) {
        this.mParent = mParent;
    }

    /**
     * The application id plus ".killreader"; for example, "com.example.app" gives
     * "com.example.app.killreader". It becomes "null.killreader" if the constructor could not read
     * the id.
     */
    public String getBroadcastKillActivityAction() {
        return mApplicationId + ".killreader";
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for the
     * same action string get it.
     */
    public void killReader(AppCompatActivity currentActivity){
        try{
            Intent intent = new Intent();
            intent.setAction(getBroadcastKillActivityAction());
            LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);
        }catch(Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    // endregion

    // region Cache

    private boolean mCacheCheckFailed;

    //Cleans up the content and cache databases after the cache was cleared
    //Final actions run once both cleanups have completed
    protected void onCacheCheckFailed(StartupListener startupListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Collects one verdict per cleanup. Each dbCleanup must answer exactly once,
                // because the final verdict fires on the second entry whichever cleanup sent it.
                List<Boolean> verdicts = new ArrayList<Boolean>();
                // Both cleanups answer the same listener; the second answer gives the verdict
                StartupListener cleanupListener = verdict -> {
                    try {
                        verdicts.add(verdict);
                        if (verdicts.size() == 2) {
                            //Once all checks complete, write a new cache check file
                            writeCacheCheckFile(getCacheCheckFile());
                            startupListener.startupVerdict(!verdicts.contains(false));
                            sInstance.mCacheCheckFailed = false;
                        }
                    } catch (Exception e) {
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(e);
                        reportError(ex);
                    }
                };
                // Both cleanups share the same listener and list; the order of their answers does
                // not change the outcome.
                sContentManager.dbCleanup(cleanupListener);
                sCacheManager.dbCleanup(cleanupListener);
            } catch (Exception e) {
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                reportError(ex);
            }
        });
    }

    /**
     * Only the file's existence is checked by init; its text is never read back. A write failure
     * is reported, not thrown.
     */
    private void writeCacheCheckFile(File file) {
        try {
            FileUtils.writeStringToFile(file, "psReaderCache", Charset.defaultCharset());
        } catch (IOException e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            this.reportError(ex);
        }
    }

    /**
     * Placed in the application cache directory, so clearing the app cache removes it, and the
     * next init detects that.
     */
    private File getCacheCheckFile() {
        String path = mApplication.getCacheDir().getAbsolutePath() + "/psReaderCacheCheck";
        return new File(path);
    }
    // endregion

    //region Mutable config
    public boolean isRightToLeftMode() {
        // These delegate to sConfigManager and throw NullPointerException before initManagers has
        // run or after cancelInitialization.
        return sConfigManager.isRightToLeft();
    }
    public void setRightToLeftMode(boolean isRightToLeft) {
        sConfigManager.setIsRightToLeft(isRightToLeft);
    }
    public void setAllowScreenshots(boolean allowScreenshots) {
        sConfigManager.setAllowScreenshots(allowScreenshots);
    }
    public boolean allowScreenshots() {
        return sConfigManager.allowScreenshots();
    }
    public boolean getUsePageDisplayName() {
        return sConfigManager.getUsePageDisplayName();
    }
    public boolean getUseSectionPageNumbering(){
        return  sConfigManager.getUseSectionPageNumbering();
    }
    // endregion

    //region Utility
    public interface StartupListener {
        void startupVerdict(boolean success);
    }
    // endregion
}
