package com.sollario.reader_sdk.component.adverts;

/**
 * The host app's advert provider, stored by ReaderManager.
 */
public interface IAdvertManager {
}
