/*
 * Builds a PSConfigItemState from JSON: parse starts from a fresh default state, parseState fills
 * each field from the JSON or from the base, and parseAction builds the Action with its params.
 * Any exception thrown leaves the whole state unparsed, and the parser manager reports it as a
 * parse failure.
 */
package com.sollario.reader_sdk.component.parser.config;

import android.graphics.Color;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Parses one item state, e.g. {"label":"Search","textColor":"#FFFFFF","url":"ic_search",
 * "action":{"name":"openCustomView","params":{"CUSTOM_VIEW":"search"}}}. Colours are "#RRGGBB" or
 * "#AARRGGBB"; action names are config names, and unknown ones become NOT_SUPPORTED; param keys
 * are ActionParam names.
 */
public class ConfigItemStateParser extends BasicParser {

    private static final String TAG = "PS_" + ConfigItemStateParser.class.getSimpleName();

    @Override
    public Object parse(String content) throws Exception {
        return parseState(new JSONObject(content), new PSConfigItemState());
    }

    /**
     * Values missing from json are taken from base; the action is never inherited.
     */
    public PSConfigItemState parseState(JSONObject json, PSConfigItemState base) throws Exception {
        PSConfigItemState state = new PSConfigItemState();
        // E.g. base label Home with json {"textColor":"#FF0000"} gives label Home and a red text
        // colour; every other field also comes from base.
        state.label = json.optString("label", base.label);
        state.textColor = parseColor(json, "textColor", base.textColor);
        state.fontSize = json.optInt("fontSize", base.fontSize);
        state.font = json.optString("font", base.font);
        state.mTextAlignment = json.optString("textAlignment", base.mTextAlignment);
        state.backgroundColor = parseColor(json, "backgroundColor", base.backgroundColor);
        state.tintColor = parseColor(json, "tintColor", base.tintColor);
        state.url = json.optString("url", base.url);
        JSONObject action = json.optJSONObject("action");
        if (action != null) {
            state.action = parseAction(action);
        }
        return state;
    }

    public static int parseColor(JSONObject json, String key, int fallback) throws Exception {
        // Color.parseColor throws IllegalArgumentException on a malformed string such as "#12345",
        // and the exception escapes parse.
        return json.has(key) ? Color.parseColor(json.getString(key)) : fallback;
    }

    private Action parseAction(JSONObject json) throws Exception {
        // getString throws when name is missing, so an action without a name fails the whole
        // parse.
        Action.ActionName name = Action.ActionName.fromConfigName(json.getString("name"));
        Action action = new Action(name != null ? name : Action.ActionName.NOT_SUPPORTED, TAG);
        JSONObject params = json.optJSONObject("params");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Unknown param keys are not tolerated the way unknown action names are: valueOf
                // throws IllegalArgumentException. Values keep their JSON types, e.g. a string or
                // a nested JSONObject.
                action.addParam(Action.ActionParam.valueOf(key), params.get(key));
            }
        }
        return action;
    }
}
