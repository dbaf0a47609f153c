package com.sollario.reader_sdk.component.content;

/**
 * Compares content items; the SDK builds one, no caller asks it anything yet.
 */
public interface IComparisonManager {
}
