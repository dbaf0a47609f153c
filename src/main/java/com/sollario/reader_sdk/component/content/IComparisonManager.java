package com.sollario.reader_sdk.component.content;

/**
 * Built by ReaderManager at start; no caller asks it anything, so it has no methods.
 */
public interface IComparisonManager {
}
