/*
 * Runs a parser and routes the outcome. A result goes to the listener and is returned. A failure
 * is wrapped in a PARSE_FAILED ContentException and goes to the listener, or to ReaderManager's
 * error report when there is no listener.
 */
package com.sollario.reader_sdk.component.parser;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class PSParserManager implements IParserManager {

    private static final String TAG = "PS_" + PSParserManager.class.getSimpleName();

    @Override
    public Object parse(BasicParser parser, String content, IContentManager.IContentListener<Object> listener) {
        // An exception thrown by the listener's deliverContent is caught here too and handled as a
        // parse failure.
        try {
            Object result = parser.parse(content);
            if (listener != null) {
                listener.deliverContent(result);
            }
            return result;
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.PARSE_FAILED, TAG);
            ex.setInternalException(e);
            if (listener != null) {
                listener.failed(ex);
            } else {
                ReaderManager.getInstance().reportError(ex);
            }
        }
        return null;
    }
}
