/*
 * Root of the config tree: one PSConfigGenericView per screen, plus the side menu and the advert
 * flags. Every section field is non-null on an instance made with new, so a fresh config has empty
 * sections rather than nulls, while uniqueId starts null. Five screens have getters; menu and
 * advert are read through their fields.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * The publication's config from the init endpoint. It is kept on disk between runs, so every part
 * is Serializable.
 */
public class PSConfig implements Serializable {

    /** The publication's guid. */
    public String uniqueId;
    public PSConfigGenericView archive = new PSConfigGenericView();
    public PSConfigGenericView search = new PSConfigGenericView();
    public PSConfigGenericView pageBrowser = new PSConfigGenericView();
    public PSConfigGenericView bookmarks = new PSConfigGenericView();
    public PSConfigGenericView reader = new PSConfigGenericView();
    public PSConfigMenu menu = new PSConfigMenu();
    public PSAdvert advert = new PSAdvert();

    public PSConfigGenericView getArchive() {
        return archive;
    }

    public PSConfigGenericView getSearch() {
        return search;
    }

    public PSConfigGenericView getPageBrowser() {
        return pageBrowser;
    }

    public PSConfigGenericView getBookmarks() {
        return bookmarks;
    }

    public PSConfigGenericView getReader() {
        return reader;
    }
}
