/*
 * Builds every server URL from one base address read once at construction, by appending fixed API
 * paths and adding encoded query parameters through Uri.Builder. ReaderManager's application
 * context must be ready when an instance is made.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

/**
 * Builds every URL from the server address in the reader_server_url setting.
 */
public class PSEndpointManager implements IEndpointManager {
    private final String mServerUrl;

    public PSEndpointManager() {
        String url = ReaderManager.getInstance().getApplicationContext().getString(R.string.reader_server_url);
        // A missing trailing slash is added, so "srv/app" becomes "srv/app/" and every path below
        // joins without a doubled or missing slash.
        mServerUrl = url.endsWith("/") ? url : url + "/";
    }

    @Override
    public String getInitEndpoint() {
        return mServerUrl + "api/init";
    }

    @Override
    public String getPublicationEndpoint(String publicationGuid, String month) {
        // A null month adds no parameter, which asks for all editions.
        return build("api/publications/" + publicationGuid, "month", month);
    }

    @Override
    public String getEditionEndpoint(String editionGuid, String publicationGuid) {
        return build("api/editions/" + editionGuid, "publication", publicationGuid);
    }

    @Override
    public String getSearchEndpoint(String term, String guid, boolean inEdition) {
        // Uri.Builder percent-encodes the term, so spaces or an ampersand in it stay within the
        // single value of q.
        return Uri.parse(mServerUrl + "api/search").buildUpon()
                .appendQueryParameter("q", term)
                .appendQueryParameter(inEdition ? "edition" : "publication", guid)
                .build().toString();
    }

    @Override
    public String getPageJpgEndpoint(String pageId, boolean encrypted) {
        return mServerUrl + "api/pages/" + pageId + (encrypted ? "/thumb.jpg" : "/page.jpg");
    }

    @Override
    public String getPXMLEndpoint(ReaderPage page) {
        // Only the page's id is taken from the page.
        return mServerUrl + "api/pages/" + page.getPageId() + "/overlays";
    }

    @Override
    public String getShareLink(String editionGuid, int pageNum) {
        return mServerUrl + "share/" + editionGuid + "/" + pageNum;
    }

    private String build(String path, String param, String value) {
        Uri.Builder builder = Uri.parse(mServerUrl + path).buildUpon();
        // Null skips the parameter, while an empty string still adds it as "param=" with no value.
        if (value != null) {
            builder.appendQueryParameter(param, value);
        }
        return builder.build().toString();
    }
}
