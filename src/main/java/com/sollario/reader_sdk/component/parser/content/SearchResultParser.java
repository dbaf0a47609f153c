/*
 * Builds one SearchResult per entry of the results array, in the server's order.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the server's search answer, {"results": [{"editionId", "pageId", "pageNum", "encrypted",
 * "text"}]}, into a list of SearchResult.
 */
public class SearchResultParser extends BasicParser {

    @Override
    public Object parse(String content) throws Exception {
        JSONArray array = new JSONObject(content).getJSONArray("results");
        List<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // editionId, pageId and pageNum are required, and one bad entry fails the whole list.
            // encrypted defaults to false and text to an empty string.
            results.add(new SearchResult(json.getString("editionId"), json.getString("pageId"),
                    json.getInt("pageNum"), json.optBoolean("encrypted"), json.optString("text")));
        }
        return results;
    }
}
