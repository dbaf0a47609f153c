/*
 * Parses each entry of the editions array with EditionParser.parseEdition, then sorts the list and
 * wraps it with the publication id. Entries carry no pages, so each edition must be fetched again
 * before it can be read.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the server's publication answer, {"id", "name", "editions": [edition, ...]} (editions as
 * EditionParser reads them), into a ReaderPublication whose editions are newest first.
 */
public class PublicationParser extends BasicParser {

    @Override
    public Object parse(String content) throws Exception {
        JSONObject json = new JSONObject(content);
        // editions is required and getJSONArray throws when it is missing. An empty array gives a
        // publication with no editions.
        JSONArray array = json.getJSONArray("editions");
        List<ReaderEdition> editions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            editions.add(EditionParser.parseEdition(array.getJSONObject(i)));
        }
        // Reverses ReaderEdition's own compareTo order. One edition failing to parse aborts the
        // whole publication before this point.
        Collections.sort(editions, Collections.reverseOrder());
        return new ReaderPublication(json.getString("id"), editions);
    }
}
