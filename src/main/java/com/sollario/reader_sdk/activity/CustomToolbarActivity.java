/*
 * Builds every toolbar screen. It sets up the shared frame with a header bar, a footer bar and a
 * spinner, places the subclass layout inside it, and runs the setup sequence. Subclasses supply
 * the layout, the bar configs and the settings, and override the hooks. Loading reports through
 * mContentLoadCallback: success hides the spinner; failure hides it, shows a toast and reports the
 * error. All setup steps run in one try, so a failure skips every later step and is only reported.
 */
package com.sollario.reader_sdk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Screen with a header and a footer navigation bar built from the config, the subclass's layout
 * between them and a progress spinner. onCreate runs setupToolbar, setupViews, setupComponents,
 * setupArguments, onFirstLoad and loadContent in this order; mContentLoadCallback leads to
 * onContentUpdated (when told so) and onContentLoaded.
 */
public abstract class CustomToolbarActivity extends BaseActivity {

    private static final String TAG = "PS_" + CustomToolbarActivity.class.getSimpleName();

    /** Boolean intent extra: the screen was opened from the reader. */
    public static final String ARG_LOADED_FROM_READER = "arg_loaded_from_reader";

    protected ViewGroup mToolbar;
    protected NavigationBarView mNavigationBar;
    protected NavigationBarView mFooterNavigationBar;
    protected ProgressBar mProgressBar;
    /**
     * Main-looper handler created in onCreate for subclasses to post work on.
     */
    protected Handler mHandler;
    protected LoadingCallback mContentLoadCallback;
    protected boolean mWasLoadedFromReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mHandler = new Handler(Looper.getMainLooper());
            setContentView(R.layout.ps_toolbar_activity);
            // The subclass layout is attached inside ps_content, so its views can be found from
            // setupViews on.
            getLayoutInflater().inflate(getLayout(), findViewById(R.id.ps_content), true);

            // setupComponents must come before loadContent, because loadContent reports through
            // the callback it creates. The toolbar and views exist before arguments are read.
            setupToolbar();
            setupViews();
            setupComponents();
            setupArguments();
            onFirstLoad();
            loadContent();
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.ps_toolbar);
        mNavigationBar = findViewById(R.id.ps_navigationBar);
        mFooterNavigationBar = findViewById(R.id.ps_footerNavigationBar);
        // A missing header or footer config hides that bar instead of failing setup.
        setupNavBar(getConfigNavBarOrNull(true), false, true);
        setupFooterNavBar(getConfigNavBarOrNull(false), false, true);
    }

    @Override
    public void setupViews() {
        mProgressBar = findViewById(R.id.ps_progressBar);
    }

    public void setupComponents() {
        mContentLoadCallback = new LoadingCallback() {
            @Override
            public void loaded(boolean updated) {
                // onContentUpdated runs only when the loader reports changed content, and always
                // before onContentLoaded.
                if (updated) {
                    onContentUpdated();
                }
                onContentLoaded();
            }

            @Override
            public void failed(ContentException exception) {
                onContentException(exception);
            }
        };
    }

    @Override
    public void setupArguments() {
        // A missing intent or extra counts as not opened from the reader.
        mWasLoadedFromReader = getIntent() != null && getIntent().getBooleanExtra(ARG_LOADED_FROM_READER, false);
    }

    public void loadContent() {
        if (mContentLoadCallback != null) {
            // The default load has nothing to fetch and reports loaded(false) at once, which only
            // hides the spinner.
            mContentLoadCallback.loaded(false);
        }
    }

    public void onFirstLoad() {
    }

    public void onContentUpdated() {
    }

    public void onContentLoaded() {
        hideProgressBar();
    }

    public void onNavBarLoaded(boolean toggle) {
    }

    /**
     * @param toggle setupNavBarToggle runs for the bar
     * @param visible the bar shows (when it has content)
     */
    public void setupNavBar(PSConfigNavigationBar config, boolean toggle, boolean visible) {
        try {
            mNavigationBar.setup(config);
            // The bar shows only when asked to and given a config. A null config still goes to
            // setup, which builds an empty bar.
            mNavigationBar.setVisibility(visible && config != null ? View.VISIBLE : View.GONE);
            if (toggle) {
                setupNavBarToggle(config);
            }
            // Only the header bar calls onNavBarLoaded; the footer never does.
            onNavBarLoaded(toggle);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    public void setupFooterNavBar(PSConfigNavigationBar config, boolean toggle, boolean visible) {
        try {
            mFooterNavigationBar.setup(config);
            mFooterNavigationBar.setVisibility(visible && config != null ? View.VISIBLE : View.GONE);
            if (toggle) {
                // The footer runs the same toggle hook, with its own config.
                setupNavBarToggle(config);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    /**
     * Hook for a bar set up with toggle.
     */
    public void setupNavBarToggle(PSConfigNavigationBar config) {
    }

    protected abstract PSConfigNavigationBar getConfigNavBar();

    protected abstract PSConfigNavigationBar getConfigFooterNavBar();

    protected abstract PSConfigGenericViewSettings getConfigSettings();

    /**
     * The subclasses read their bars through a chain of config getters; a config without that
     * screen gives no bar.
     */
    private PSConfigNavigationBar getConfigNavBarOrNull(boolean header) {
        try {
            return header ? getConfigNavBar() : getConfigFooterNavBar();
        } catch (Exception e) {
            // Any exception type counts, not only one from a missing link.
            return null;
        }
    }

    public PSConfig getConfig() {
        return mReaderManager.getConfigManager().getConfig();
    }

    public void showProgressBar() {
        // Posted to the UI thread, so the spinner can be shown or hidden from any thread.
        runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
    }

    public void hideProgressBar() {
        runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
    }

    public void onContentException(ContentException exception) {
        try {
            // Reports the exception after the toast. A failure along the way is wrapped and
            // reported in turn.
            hideProgressBar();
            PSUtils.displayToast(this, getString(R.string.error_content));
            ReaderManager.getInstance().reportError(exception);
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }
}
