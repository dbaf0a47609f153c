/*
 * On a new instance, settings and items are ready while header and fab are null. PSMenuHelper
 * builds rows from the header first, then from items in list order.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reader's side menu: a header row, the item rows and the floating button that opens it.
 */
public class PSConfigMenu implements Serializable {

    public PSConfigMenuSettings settings = new PSConfigMenuSettings();
    public PSConfigItem header;
    public ArrayList<PSConfigItem> items = new ArrayList<>();
    public PSConfigItem fab;
}
