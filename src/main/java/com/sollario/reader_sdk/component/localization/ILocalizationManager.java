package com.sollario.reader_sdk.component.localization;

/**
 * The host app's translations, stored by ReaderManager.
 */
public interface ILocalizationManager {
}
