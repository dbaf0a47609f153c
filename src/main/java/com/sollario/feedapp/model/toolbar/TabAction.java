/*
 * Holds one host-described action, built by ReaderPluginLauncher.toHeader from the host's map.
 * Every field is set once in the constructor and is null when the host left that key out.
 */
package com.sollario.feedapp.model.toolbar;

/**
 * One button of a toolbar header as the host describes it. The value names what the button does
 * (e.g. "Next", "Share"); see ToolbarActionHelper.
 */
public class TabAction {
    private final String mTabname;
    private final String mType;
    private final String mValue;
    /**
     * A colour string Color.parseColor reads, e.g. "#FFFFFF"; null for the toolbar's button colour.
     */
    private final String mIconColor;

    public TabAction(String tabname, String type, String value, String iconColor) {
        mTabname = tabname;
        mType = type;
        mValue = value;
        mIconColor = iconColor;
    }

    public String getTabname() {
        return mTabname;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String getIconColor() {
        return mIconColor;
    }
}
