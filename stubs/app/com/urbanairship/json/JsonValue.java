/*
 * Stand-in for the Airship SDK's JSON value, which no registry here serves: it wraps a value read by
 * org.json.
 */
package com.urbanairship.json;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonValue {
    private final Object value;

    private JsonValue(Object value) {
        this.value = value;
    }

    public static JsonValue wrap(Object value) {
        return new JsonValue(value);
    }

    public Map<String, JsonValue> getMap() {
        Map<String, JsonValue> map = new HashMap<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                map.put(name, wrap(object.opt(name)));
            }
        }
        return map;
    }

    public String getString() {
        return value instanceof String ? (String) value : null;
    }
}
