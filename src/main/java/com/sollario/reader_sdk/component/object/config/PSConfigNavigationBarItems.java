/*
 * Both lists start empty. PSMenuHelper appends left and then right after the menu's own rows,
 * skipping items without a default state.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The buttons of a navigation bar, in display order on each side.
 */
public class PSConfigNavigationBarItems implements Serializable {

    public ArrayList<PSConfigItem> left = new ArrayList<>();
    public ArrayList<PSConfigItem> right = new ArrayList<>();
}
