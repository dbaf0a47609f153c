/*
 * Maps the popup article JSON onto a PopupContentObject. id and body are required and throw when
 * missing; headline becomes an empty string when absent, and shareLink becomes null.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Parses the server's popup article, {"id", "headline", "body" (the article's HTML), "shareLink"}.
 */
public class PopupContentParser extends BasicParser {

    @Override
    public Object parse(String content) throws Exception {
        JSONObject json = new JSONObject(content);
        PopupContentObject popup = new PopupContentObject();
        popup.setId(json.getString("id"));
        popup.setHeadline(json.optString("headline"));
        popup.setBody(json.getString("body"));
        popup.setShareLink(json.optString("shareLink", null));
        return popup;
    }
}
