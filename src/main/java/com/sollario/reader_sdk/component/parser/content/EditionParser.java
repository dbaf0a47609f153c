/*
 * Builds a ReaderEdition from one edition JSON object. parse handles a whole edition answer, and
 * the package-visible static parseEdition is also reused by PublicationParser for each entry of a
 * publication's list. parseEdition fills the edition's own fields, then runs parsePage over pages
 * and popups. Each page is stamped with the edition's id as its parent and with a fixed page type
 * and content type.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the server's edition answer into a ReaderEdition with its pages and popups. Format:
 * {"id", "publicationId", "publicationName", "name", "date": "yyyy-MM-dd", "url", "cover",
 * "pageCount", "pages": [{"id", "name", "pageNum", "section", "encrypted", "url", "thumbnail"}],
 * "popups": [{"id", "name", "pageNum", "url", "thumbnail"}]}; an edition in a publication's list
 * has no "pages" or "popups".
 */
public class EditionParser extends BasicParser {

    @Override
    public Object parse(String content) throws Exception {
        return parseEdition(new JSONObject(content));
    }

    /**
     * Only id and date are required, and getString throws if either is missing. pages and popups
     * are set only when present, so a list entry leaves them as a new ReaderEdition holds them.
     */
    static ReaderEdition parseEdition(JSONObject json) throws Exception {
        ReaderEdition edition = new ReaderEdition();
        edition.setId(json.getString("id"));
        edition.setParentId(json.optString("publicationId", null));
        edition.setPublicationName(json.optString("publicationName", null));
        edition.setName(json.optString("name", null));
        edition.setUrl(json.optString("url", null));
        edition.setCoverUrl(json.optString("cover", null));
        // A new formatter is made on each call, with an English locale so parsing does not depend
        // on the device locale. Text that cannot be read in this pattern throws ParseException and
        // fails the edition.
        edition.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(json.getString("date")));
        edition.setPageCount(json.optInt("pageCount"));
        JSONArray pages = json.optJSONArray("pages");
        if (pages != null) {
            List<ReaderPage> list = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                // Regular pages are tagged as normal pages with pdf content.
                list.add(parsePage(pages.getJSONObject(i), new ReaderPage(), edition.getId(), "normal", "pdf"));
            }
            edition.setPages(list);
        }
        JSONArray popups = json.optJSONArray("popups");
        if (popups != null) {
            List<PopupPage> list = new ArrayList<>();
            for (int i = 0; i < popups.length(); i++) {
                // PopupPage goes through the same generic reader as a ReaderPage subtype and is
                // tagged as a popup with html content.
                list.add(parsePage(popups.getJSONObject(i), new PopupPage(), edition.getId(), "popup", "html"));
            }
            edition.setPopups(list);
        }
        return edition;
    }

    /**
     * Fills and returns the very instance passed in, so the caller keeps its subtype without a
     * cast. pageNum becomes 0 and encrypted becomes false when absent.
     */
    private static <T extends ReaderPage> T parsePage(JSONObject json, T page, String editionGuid, String pageType, String contentType) throws Exception {
        page.setId(json.getString("id"));
        page.setParentId(editionGuid);
        page.setName(json.optString("name", null));
        page.setPageNum(json.optInt("pageNum"));
        page.setSection(json.optString("section", null));
        page.setIsEncrypted(json.optBoolean("encrypted"));
        page.setUrl(json.optString("url", null));
        page.setThumbnailUrl(json.optString("thumbnail", null));
        page.setPageType(pageType);
        page.setContentType(contentType);
        return page;
    }
}
