/*
 * Stand-in for the Airship SDK's push message, which no registry here serves: the push's alert and
 * its actions, read from the push's extras.
 */
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;
import com.urbanairship.json.JsonValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads alert and actions from extras keyed "alert" and "actions", unlike Airship, whose push
 * message uses namespaced keys.
 */
public class PushMessage {
    private final Bundle extras;

    public PushMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getAlert() {
        return extras.getString("alert");
    }

    public Map<String, ActionValue> getActions() {
        Map<String, ActionValue> actions = new HashMap<>();
        String json = extras.getString("actions");
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                    String name = names.next();
                    actions.put(name, new ActionValue(JsonValue.wrap(object.get(name))));
                }
            } catch (JSONException e) {
                actions.clear();
            }
        }
        return actions;
    }
}
