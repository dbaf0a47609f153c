package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * A menu, FAB or navigation-bar item with a default state and an optional active one.
 */
public class PSConfigItem implements Serializable {

    public PSConfigItemState defaultState;
    public PSConfigItemState activeState;
    public PSConfigItemState.ITEM_STATE state = PSConfigItemState.ITEM_STATE.DEFAULT;

    public PSConfigItemState getCurrentConfigItemState() {
        if (state == PSConfigItemState.ITEM_STATE.ACTIVE && activeState != null) {
            return activeState;
        }
        return defaultState;
    }
}
