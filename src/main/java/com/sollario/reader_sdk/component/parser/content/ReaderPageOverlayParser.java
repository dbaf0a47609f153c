/*
 * Reads the overlays array and copies each entry's region straight into a MediaObject. Unlike
 * PXML_Parser, no scaling is done, because the values are already fractions of the page.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a page's overlay feed in JSON, {"overlays": [{"popupId", "x", "y", "width", "height"}]}
 * with the region as fractions of the page, into a list of MediaObject.
 */
public class ReaderPageOverlayParser extends BasicParser {

    @Override
    public Object parse(String content) throws Exception {
        // overlays is required; a missing array throws and fails the page's overlays.
        JSONArray array = new JSONObject(content).getJSONArray("overlays");
        List<MediaObject> overlays = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            MediaObject overlay = new MediaObject();
            // popupId may be absent and becomes null; PSOverlayLoader gives such overlays no
            // tappable region.
            overlay.popupId = json.optString("popupId", null);
            // All four region values are required, and each is narrowed from double to float.
            overlay.x = (float) json.getDouble("x");
            overlay.y = (float) json.getDouble("y");
            overlay.width = (float) json.getDouble("width");
            overlay.height = (float) json.getDouble("height");
            overlays.add(overlay);
        }
        return overlays;
    }
}
