/*
 * Holds a popup article: the body is stored as the SimpleContent value, so hasContent is true once
 * a non-null body is set; the headline and share link are plain fields.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * A popup article; its content is the article's HTML body.
 */
public class PopupContentObject extends SimpleContent<String> {
    private String mHeadline;
    private String mShareLink;

    public String getBody() {
        return getContent();
    }

    public void setBody(String body) {
        setContent(body);
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        mHeadline = headline;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setShareLink(String shareLink) {
        mShareLink = shareLink;
    }
}
