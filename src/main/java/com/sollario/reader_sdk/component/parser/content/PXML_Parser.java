/*
 * Streams a PXML overlay document with XmlPullParser and turns each overlay under a selected page
 * into a MediaObject, with its region given as fractions of that page's size. The constructor
 * arguments act as filters and overrides. A null edition guid skips the edition check, a null page
 * id keeps every page, and null sizes take the page element's own width and height. Across events
 * the loop keeps two pieces of state: whether the current page is selected, and its width and
 * height. Both are set at each page start tag and used by the overlay tags that follow it.
 */
package com.sollario.reader_sdk.component.parser.content;

import android.util.Xml;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a page overlay feed in PXML into a list of MediaObject:
 * {@code <pxml edition="guid"><page id="pid" width="595" height="842"><overlay popup="id" x="" y=""
 * width="" height=""/></page></pxml>}, regions in page units from the top left corner. A given
 * edition guid must match the feed's; a given page id keeps that page's overlays only; a given
 * page size replaces the feed's.
 */
public class PXML_Parser extends BasicParser {
    private final String mEditionGuid;
    private final String mPageId;
    private final Float mPageWidth;
    private final Float mPageHeight;

    public PXML_Parser(String editionGuid, String pageId, Float pageWidth, Float pageHeight) {
        mEditionGuid = editionGuid;
        mPageId = pageId;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
    }

    @Override
    public Object parse(String content) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        List<MediaObject> overlays = new ArrayList<>();
        // Stays false until a page tag matches, so overlays before any page element are dropped.
        boolean inPage = false;
        float width = 1;
        float height = 1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // End tags are not tracked, so a page's selection and size last until the next page
            // start tag.
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "pxml":
                    String edition = parser.getAttributeValue(null, "edition");
                    if (mEditionGuid != null && !mEditionGuid.equals(edition)) {
                        // When a guid was given, a differing or missing edition attribute throws
                        // and fails the whole feed.
                        throw new IllegalArgumentException("PXML of edition " + edition + ", expected " + mEditionGuid);
                    }
                    break;
                case "page":
                    // Width and height are read for every page, matched or not. A missing
                    // attribute makes Float.parseFloat throw when no override size was given.
                    inPage = mPageId == null || mPageId.equals(parser.getAttributeValue(null, "id"));
                    width = mPageWidth != null ? mPageWidth : Float.parseFloat(parser.getAttributeValue(null, "width"));
                    height = mPageHeight != null ? mPageHeight : Float.parseFloat(parser.getAttributeValue(null, "height"));
                    break;
                case "overlay":
                    if (inPage) {
                        MediaObject overlay = new MediaObject();
                        overlay.popupId = parser.getAttributeValue(null, "popup");
                        // Example: x="119" on a page 595 wide gives 0.2, and width="297.5" gives
                        // 0.5.
                        overlay.x = Float.parseFloat(parser.getAttributeValue(null, "x")) / width;
                        overlay.y = Float.parseFloat(parser.getAttributeValue(null, "y")) / height;
                        overlay.width = Float.parseFloat(parser.getAttributeValue(null, "width")) / width;
                        overlay.height = Float.parseFloat(parser.getAttributeValue(null, "height")) / height;
                        overlays.add(overlay);
                    }
                    break;
            }
        }
        return overlays;
    }
}
