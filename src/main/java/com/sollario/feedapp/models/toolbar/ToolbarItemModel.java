/*
 * Plain public fields with no checks. CustomToolbar.addItems reads them and hands the same object
 * back to the click listener as the button's tag.
 */
package com.sollario.feedapp.models.toolbar;

/**
 * One toolbar button. The toolbar shows the icon, or the label where the icon is 0.
 */
public class ToolbarItemModel {
    public String type;
    public String name;
    public String value;
    /**
     * Shown, and used as the content description, when label is 0.
     */
    public String toolbarText;
    /**
     * Drawable resource id, 0 for none.
     */
    public int icon;
    /**
     * String resource id.
     */
    public int label;
    /**
     * Colour string; null for the toolbar's button colour.
     */
    public String iconColor;
}
