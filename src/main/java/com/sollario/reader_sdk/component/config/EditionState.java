package com.sollario.reader_sdk.component.config;

/**
 * The state of the edition open in the reader, as the menu keeps it; nothing sets one, so it has
 * no values.
 */
public enum EditionState {
}
