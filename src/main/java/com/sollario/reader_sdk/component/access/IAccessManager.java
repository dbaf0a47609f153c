package com.sollario.reader_sdk.component.access;

/**
 * The host app's access control, stored by ReaderManager.
 */
public interface IAccessManager {
}
