/*
 * Turns the init endpoint's JSON into a PSConfig by walking it top-down. parse reads uniqueId, the
 * five screen views, and then the menu and advert blocks. It hands each view to parseView, each
 * navigation bar to parseBar, and each item list or single item to parseItems and parseItem. The
 * default item state is loaded into mDefaultState at the start of every parse call, and each state
 * read afterwards through the shared mStateParser is built on it, so the helpers are only
 * meaningful inside parse. A missing view gives an empty PSConfigGenericView, while a missing menu
 * or advert block leaves config.menu and config.advert as PSConfig created them.
 */
package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the init endpoint's answer into a PSConfig. Item states start from the config manager's
 * default state. See stubs/server/data/config.json for the format.
 */
public class PSConfigParser extends BasicParser {

    private final ConfigItemStateParser mStateParser = new ConfigItemStateParser();
    /**
     * Held as a field so parseBar and parseItem reach it without passing it down; it is reassigned
     * on every parse call.
     */
    private PSConfigItemState mDefaultState;

    @Override
    public Object parse(String content) throws Exception {
        // Falls back to a fresh PSConfigItemState when the config manager has none, so parseState
        // never gets a null base.
        mDefaultState = ReaderManager.getInstance().getConfigManager().getDefaultConfigItemState();
        if (mDefaultState == null) {
            mDefaultState = new PSConfigItemState();
        }
        JSONObject json = new JSONObject(content);
        PSConfig config = new PSConfig();
        // getString throws when uniqueId is missing, failing the whole config; the sections below
        // are all read with opt calls and may be absent.
        config.uniqueId = json.getString("uniqueId");
        config.archive = parseView(json.optJSONObject("archive"));
        config.search = parseView(json.optJSONObject("search"));
        config.pageBrowser = parseView(json.optJSONObject("pageBrowser"));
        config.bookmarks = parseView(json.optJSONObject("bookmarks"));
        config.reader = parseView(json.optJSONObject("reader"));
        JSONObject menu = json.optJSONObject("menu");
        if (menu != null) {
            JSONObject settings = menu.optJSONObject("settings");
            if (settings != null) {
                // The current value is passed as the fallback, so an absent originates keeps the
                // preset PSConfig gave it.
                config.menu.settings.originates = settings.optString("originates", config.menu.settings.originates);
                config.menu.settings.backgroundColor = ConfigItemStateParser.parseColor(settings, "backgroundColor", 0);
            }
            // header and fab become null when absent, while items is always a list, empty when the
            // array is missing.
            config.menu.header = parseItem(menu.optJSONObject("header"));
            config.menu.items = parseItems(menu.optJSONArray("items"));
            config.menu.fab = parseItem(menu.optJSONObject("fab"));
        }
        JSONObject advert = json.optJSONObject("advert");
        if (advert != null) {
            // optBoolean gives false for an absent flag, so a present advert block with no keys
            // turns both ads off.
            config.advert.showTopBarAd = advert.optBoolean("showTopBarAd");
            config.advert.showBottomBarAd = advert.optBoolean("showBottomBarAd");
        }
        return config;
    }

    /**
     * Never returns null. When a settings block is present, every key missing from it is written
     * as 0 or false rather than kept from the preset settings.
     */
    private PSConfigGenericView parseView(JSONObject json) throws Exception {
        PSConfigGenericView view = new PSConfigGenericView();
        if (json != null) {
            view.header = parseBar(json.optJSONObject("header"));
            view.footer = parseBar(json.optJSONObject("footer"));
            JSONObject s = json.optJSONObject("settings");
            if (s != null) {
                PSConfigGenericViewSettings settings = view.settings;
                settings.selectionColour = ConfigItemStateParser.parseColor(s, "selectionColour", 0);
                settings.textColor = ConfigItemStateParser.parseColor(s, "textColor", 0);
                // columns becomes 0 when absent.
                settings.columns = s.optInt("columns");
                settings.disableNativeShare = s.optBoolean("disableNativeShare");
                settings.doublePageSpread = s.optBoolean("doublePageSpread");
                settings.rightToLeft = s.optBoolean("rightToLeft");
                settings.allowScreenshots = s.optBoolean("allowScreenshots");
                settings.usePageDisplayName = s.optBoolean("usePageDisplayName");
                settings.useSectionPageNumbering = s.optBoolean("useSectionPageNumbering");
            }
        }
        return view;
    }

    /**
     * Unlike parseView, returns null when the bar is absent. A bar without a title keeps
     * PSConfigNavigationBar's own title value.
     */
    private PSConfigNavigationBar parseBar(JSONObject json) throws Exception {
        if (json == null) {
            return null;
        }
        PSConfigNavigationBar bar = new PSConfigNavigationBar();
        bar.backgroundColor = ConfigItemStateParser.parseColor(json, "backgroundColor", 0);
        JSONObject title = json.optJSONObject("title");
        if (title != null) {
            bar.title = mStateParser.parseState(title, mDefaultState);
        }
        JSONObject items = json.optJSONObject("items");
        if (items != null) {
            bar.items.left = parseItems(items.optJSONArray("left"));
            bar.items.right = parseItems(items.optJSONArray("right"));
        }
        return bar;
    }

    /**
     * A null array gives an empty list; an entry that isn't an object makes getJSONObject throw
     * and fails the whole config.
     */
    private ArrayList<PSConfigItem> parseItems(JSONArray json) throws Exception {
        ArrayList<PSConfigItem> items = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            items.add(parseItem(json.getJSONObject(i)));
        }
        return items;
    }

    /**
     * An item is {"default": state}.
     */
    private PSConfigItem parseItem(JSONObject json) throws Exception {
        if (json == null) {
            return null;
        }
        PSConfigItem item = new PSConfigItem();
        // "default" is required: getJSONObject throws when it is missing, which aborts the parse
        // of the entire config.
        item.defaultState = mStateParser.parseState(json.getJSONObject("default"), mDefaultState);
        return item;
    }
}
