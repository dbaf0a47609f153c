/*
 * Holds the reader's PSConfig and the settings read from it: right-to-left layout, screenshot
 * permission, use of page display names and section page numbering, plus the default item state.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

public interface IConfigManager {

    PSConfig getConfig();

    /** Keeps the config and saves it for a renewal after the process died. */
    void setConfig(PSConfig config);

    /** The publication's guid from the config. */
    String getUniqueId();

    PSConfigGenericView getReader();

    /** The state config items start from before their own values are applied. */
    PSConfigItemState getDefaultConfigItemState();

    void setDefaultConfigItemState(PSConfigItemState state);

    /**
     * The right-to-left and screenshot flags have setters; the display-name and section-numbering
     * flags can only be read.
     */
    boolean isRightToLeft();

    void setIsRightToLeft(boolean isRightToLeft);

    boolean allowScreenshots();

    void setAllowScreenshots(boolean allowScreenshots);

    boolean getUsePageDisplayName();

    boolean getUseSectionPageNumbering();
}
