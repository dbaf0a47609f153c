/*
 * A new instance has colour 0, no title, and items holding empty left and right lists, so code can
 * read items without a null check until it is replaced.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * A header or footer bar of a screen: its colour, its title and its buttons.
 */
public class PSConfigNavigationBar implements Serializable {

    public int backgroundColor;
    /** The title's text and style; null for a bar without title. */
    public PSConfigItemState title;
    public PSConfigNavigationBarItems items = new PSConfigNavigationBarItems();
}
