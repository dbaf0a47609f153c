/*
 * Four independent values, each 0 on a new instance, which leaves that corner unrounded.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Corner radii of a bar background, in pixels.
 */
public class PSRadiusStyle implements Serializable {

    public int topLeft;
    public int topRight;
    public int bottomLeft;
    public int bottomRight;
}
