package com.sollario.reader_sdk.component.object.content;

/**
 * A popup article of an edition; its content is a PopupContentObject.
 */
public class PopupPage extends ReaderPage {
}
