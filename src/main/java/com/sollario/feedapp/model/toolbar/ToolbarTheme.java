/*
 * Holds three colour strings taken from the host's toolbarTheme map by ReaderPluginLauncher. Each
 * is null when its key was absent. The values are not checked here, so a malformed string fails
 * only where Color.parseColor reads it.
 */
package com.sollario.feedapp.model.toolbar;

/**
 * The host's bar colours, as strings Color.parseColor reads (e.g. "#1A237E"); null keeps the
 * layout's colour.
 */
public class ToolbarTheme {
    private final String mToolbarColor;
    private final String mToolbarIconColor;
    private final String mBottombarIconColor;

    public ToolbarTheme(String toolbarColor, String toolbarIconColor, String bottombarIconColor) {
        mToolbarColor = toolbarColor;
        mToolbarIconColor = toolbarIconColor;
        mBottombarIconColor = bottombarIconColor;
    }

    public String getToolbarColor() {
        return mToolbarColor;
    }

    public String getToolbarIconColor() {
        return mToolbarIconColor;
    }

    public String getBottombarIconColor() {
        return mBottombarIconColor;
    }
}
