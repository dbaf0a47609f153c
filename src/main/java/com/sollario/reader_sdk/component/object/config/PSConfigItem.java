/*
 * getCurrentConfigItemState always returns the defaultState field itself, or null when it is
 * unset, so repeated calls give the same object; PSMenuListAdapter relies on that to spot its
 * header row.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * A menu, FAB or navigation-bar item; it shows its default state.
 */
public class PSConfigItem implements Serializable {

    public PSConfigItemState defaultState;

    public PSConfigItemState getCurrentConfigItemState() {
        return defaultState;
    }
}
