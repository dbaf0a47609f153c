/*
 * Carries a Reason and the reporter's tag in its message, and can wrap the exception that caused
 * it; e.g. Reason TIMEOUT with tag PS_X gives the message "TIMEOUT (PS_X)".
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * An error raised while loading or handling content, tagged with its reason and the reporting class.
 */
public class ContentException extends Exception
{
    public enum Reason
    {
        EXCEPTION,
        UNKNOWN,
        CACHE_ERROR,
        MISSING_CACHE,
        CONNECTION_ERROR,
        TIMEOUT,
        DECRYPTION_FAILED,
        PARSE_FAILED,
        INVALID_EDITION,
        INVALID_PAGES,
        INVALID_ARTICLES,
        INVALID_IMAGE
    }

    private final Reason mReason;
    private Exception mInternalException;

    public ContentException(Reason reason, String tag)
    {
        this(reason, tag, null);
    }

    public ContentException(Reason reason, String tag, Exception internalException)
    {
        super(reason + " (" + tag + ")");
        mReason = reason;
        setInternalException(internalException);
    }

    public Reason getReason()
    {
        return mReason;
    }

    public Exception getInternalException()
    {
        return mInternalException;
    }

    public void setInternalException(Exception internalException)
    {
        mInternalException = internalException;
        // initCause may run only once and cannot take this exception itself, so only the first
        // non-null internal exception becomes the cause; later ones change getInternalException
        // but not getCause.
        if (getCause() == null && internalException != null && internalException != this)
            initCause(internalException);
    }

    @Override
    public String getMessage()
    {
        // Appends the internal exception's toString, e.g. "PARSE_FAILED (PS_PSParserManager): "
        // followed by the wrapped exception.
        return mInternalException != null ? super.getMessage() + ": " + mInternalException : super.getMessage();
    }
}
