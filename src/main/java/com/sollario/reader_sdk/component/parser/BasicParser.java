package com.sollario.reader_sdk.component.parser;

/**
 * Base of every parser run through IParserManager: turns a downloaded text into its model.
 */
public abstract class BasicParser {

    /**
     * Throws when the text cannot be read; the parser manager reports it and returns null.
     */
    public abstract Object parse(String content) throws Exception;
}
