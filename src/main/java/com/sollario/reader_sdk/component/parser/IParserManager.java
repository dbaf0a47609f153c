/*
 * Defines how a parser runs on downloaded text, with a failure turned into a null result and, when
 * a listener is given, a listener call.
 */
package com.sollario.reader_sdk.component.parser;

import com.sollario.reader_sdk.component.content.IContentManager;

public interface IParserManager {

    /**
     * Runs parser on content and returns its result, or null when parsing failed. A listener, when
     * given, also receives the result or the failure.
     */
    Object parse(BasicParser parser, String content, IContentManager.IContentListener<Object> listener);
}
