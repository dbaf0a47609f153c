/*
 * A new instance opens from the right and has colour 0, which PSMenuHelper.updateMenuViews shows
 * as white.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

public class PSConfigMenuSettings implements Serializable {

    /** The side the drawer opens from: "left" or "right". */
    public String originates = "right";
    /** The drawer panel's colour; 0 means not configured. */
    public int backgroundColor;
}
