/*
 * Pairs a publication id with a list of editions; the list is kept as passed, not copied.
 */
package com.sollario.reader_sdk.component.object.content;

import java.util.List;

/**
 * A publication and the editions a request asked for, newest first.
 */
public class ReaderPublication {
    private final String mId;
    private final List<ReaderEdition> mEditions;

    public ReaderPublication(String id, List<ReaderEdition> editions) {
        mId = id;
        mEditions = editions;
    }

    public String getId() {
        return mId;
    }

    public List<ReaderEdition> getEditions() {
        return mEditions;
    }
}
