/*
 * Plain mutable fields read by CustomToolbar. A height of 0 or less leaves the toolbar's height as
 * it is, and a null item list empties that side.
 */
package com.sollario.feedapp.models.toolbar;

import java.util.List;

/**
 * What CustomToolbar.applyConfig shows: a logo, the buttons on either side, colours and heights
 * (in dp).
 */
public class ToolbarModel {
    public String logo;
    public int homeHeight;
    public int naturalHeight;
    public String buttonColor;
    public String backgroundColor;
    public List<ToolbarItemModel> leftItems;
    public List<ToolbarItemModel> rightItems;
}
