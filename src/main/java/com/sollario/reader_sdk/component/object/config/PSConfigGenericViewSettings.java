/*
 * Plain public fields with Java defaults: on a new instance every colour and columns are 0, and
 * every flag, including the reader-screen ones, is false.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Settings of a screen. A colour of 0 means not configured.
 */
public class PSConfigGenericViewSettings implements Serializable {

    public int selectionColour;
    public int textColor;
    public int columns;

    // Reader screen
    public boolean disableNativeShare;
    public boolean doublePageSpread;
    public boolean rightToLeft;
    public boolean allowScreenshots;
    public boolean usePageDisplayName;
    public boolean useSectionPageNumbering;
}
