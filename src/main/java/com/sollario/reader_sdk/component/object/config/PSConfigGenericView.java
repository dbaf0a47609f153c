/*
 * Pairs a screen's optional header and footer bars with its settings. On an instance made with
 * new, settings is already an empty PSConfigGenericViewSettings, so getSettings gives zeros and
 * falses rather than null.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * One screen's section of the config. header and footer are null for a screen without that bar.
 */
public class PSConfigGenericView implements Serializable {

    public PSConfigNavigationBar header;
    public PSConfigNavigationBar footer;
    public PSConfigGenericViewSettings settings = new PSConfigGenericViewSettings();

    public PSConfigNavigationBar getHeader() {
        return header;
    }

    public PSConfigNavigationBar getFooter() {
        return footer;
    }

    public PSConfigGenericViewSettings getSettings() {
        return settings;
    }
}
