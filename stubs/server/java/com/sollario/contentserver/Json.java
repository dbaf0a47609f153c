// Stand-in for the publisher's content server: its JSON as plain maps and lists, read and written with org.json.
package com.sollario.contentserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as Map (objects, keys in their order), List (arrays), String, Double, Boolean and null.
 */
final class Json {

    private Json() {
    }

    static Object parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = plain(tokener.nextValue());
            if (tokener.nextClean() != 0) {
                throw tokener.syntaxError("trailing text");
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String write(Map<String, Object> value) {
        return new JSONObject(value).toString();
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
