/*
 * Public fields with defaults. A new instance has opaque black text (Color.BLACK), fontSize -1 and
 * 0 for background and tint. Label, font, alignment, url and action start null.
 */
package com.sollario.reader_sdk.component.object.config;

import android.graphics.Color;

import com.sollario.reader_sdk.component.action.Action;

import java.io.Serializable;

/**
 * The look and the action of a config item in one of its states. Colours are packed ARGB ints.
 */
public class PSConfigItemState implements Serializable {

    public enum ITEM_STATE {
        ACTIVE,
        DEFAULT
    }

    public String label;
    public int textColor = Color.BLACK;
    /** In sp; -1 keeps the view's own size. */
    public int fontSize = -1;
    public String font;
    /** "start", "end" or "center". */
    public String mTextAlignment;
    /**
     * 0 here is fully transparent, the plain int default when nothing is set.
     */
    public int backgroundColor;
    public int tintColor;
    /** Image URL or drawable name. */
    public String url;
    /** Sent when the item is tapped; null for items that only show. */
    public Action action;
}
