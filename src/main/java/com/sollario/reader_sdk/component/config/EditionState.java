package com.sollario.reader_sdk.component.config;

/**
 * Whether the edition open in the reader is stored on the device.
 */
public enum EditionState {
    ONLINE,
    DOWNLOADED
}
