/*
 * Declares the server URLs the SDK fetches from: init, publication and edition listings, search,
 * page images, page overlay feeds, and a share link to one page. Callers ask for a resource by
 * guid or page and never build paths themselves.
 */
package com.sollario.reader_sdk.component.downloads2;

import com.sollario.reader_sdk.component.object.content.ReaderPage;

/**
 * URLs of the publisher's content server.
 */
public interface IEndpointManager {

    String getInitEndpoint();

    /**
     * The publication's editions, all of them or those of one month (yyyy-MM; null for all).
     */
    String getPublicationEndpoint(String publicationGuid, String month);

    /**
     * An edition with its pages and popups; with a publication guid the server checks the edition
     * belongs to it.
     */
    String getEditionEndpoint(String editionGuid, String publicationGuid);

    /**
     * A search for term in one edition (inEdition) or in every edition of a publication.
     */
    String getSearchEndpoint(String term, String guid, boolean inEdition);

    /**
     * The image of a page; an encrypted page's own image is served encrypted, so for it this gives
     * its plain preview.
     */
    String getPageJpgEndpoint(String pageId, boolean encrypted);

    /**
     * The overlay feed of a page.
     */
    String getPXMLEndpoint(ReaderPage page);

    /**
     * The link to one page of an edition; PSEndpointManager builds it outside the api/ paths and
     * writes pageNum as given.
     */
    String getShareLink(String editionGuid, int pageNum);
}
