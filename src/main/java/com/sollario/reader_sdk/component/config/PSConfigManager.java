/*
 * Keeps one PSConfig in memory. setConfig copies the right-to-left and screenshot flags from the
 * reader settings into fields and saves the config. The display-name and section-numbering flags
 * are instead read from the config on every call. The default item state is parsed from an asset
 * on first request and cached. Failures are reported to ReaderManager rather than thrown.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.utilities.FileManipUtils;

public class PSConfigManager implements IConfigManager {

    private static final String TAG = "PS_" + PSConfigManager.class.getSimpleName();

    private PSConfig mConfig;
    private PSConfigItemState mDefaultConfigItemState;
    private boolean mIsRightToLeft;
    private boolean mAllowScreenshots;

    @Override
    public PSConfig getConfig() {
        return mConfig;
    }

    /**
     * Takes the right-to-left and screenshot flags from the reader settings; their setters change
     * them for this run only.
     */
    @Override
    public void setConfig(PSConfig config) {
        try {
            mConfig = config;
            // mConfig is assigned before the settings are read, so if this line throws, the new
            // config is kept alongside the previous flags.
            PSConfigGenericViewSettings settings = config.getReader().getSettings();
            mIsRightToLeft = settings.rightToLeft;
            mAllowScreenshots = settings.allowScreenshots;
            // Saving comes last, so a failed save still leaves the config and flags in place.
            ReaderManager.saveReaderConfig(config, "renewal_psconfigfile");
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public String getUniqueId() {
        // Null until setConfig has run.
        return mConfig != null ? mConfig.uniqueId : null;
    }

    @Override
    public PSConfigGenericView getReader() {
        return mConfig != null ? mConfig.getReader() : null;
    }

    /**
     * Read from the asset defaultState.json when none was set.
     */
    @Override
    public PSConfigItemState getDefaultConfigItemState() {
        try {
            if (mDefaultConfigItemState == null) {
                String json = FileManipUtils.loadAssetTextAsString(ReaderManager.getInstance().getApplicationContext(), "defaultState.json");
                Object state = ReaderManager.getInstance().getParserManager().parse(new ConfigItemStateParser(), json, null);
                // Any other result leaves the field null, so the asset is read and parsed again on
                // the next call.
                if (state instanceof PSConfigItemState) {
                    mDefaultConfigItemState = (PSConfigItemState) state;
                }
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
        // Null if the asset could not be read or parsed and no state was set.
        return mDefaultConfigItemState;
    }

    @Override
    public void setDefaultConfigItemState(PSConfigItemState state) {
        mDefaultConfigItemState = state;
    }

    @Override
    public boolean isRightToLeft() {
        return mIsRightToLeft;
    }

    @Override
    public void setIsRightToLeft(boolean isRightToLeft) {
        mIsRightToLeft = isRightToLeft;
    }

    @Override
    public boolean allowScreenshots() {
        return mAllowScreenshots;
    }

    @Override
    public void setAllowScreenshots(boolean allowScreenshots) {
        mAllowScreenshots = allowScreenshots;
    }

    @Override
    public boolean getUsePageDisplayName() {
        // False before any config is set. It reads the config directly, so setIsRightToLeft and
        // the other setters do not affect it.
        return mConfig != null && mConfig.getReader().getSettings().usePageDisplayName;
    }

    @Override
    public boolean getUseSectionPageNumbering() {
        return mConfig != null && mConfig.getReader().getSettings().useSectionPageNumbering;
    }
}
