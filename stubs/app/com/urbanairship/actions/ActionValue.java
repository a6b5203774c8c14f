/*
 * Stand-in for the Airship SDK's action value, which no registry here serves.
 */
package com.urbanairship.actions;

import com.urbanairship.json.JsonValue;

public class ActionValue {
    private final JsonValue value;

    public ActionValue(JsonValue value) {
        this.value = value;
    }

    public String getString() {
        return value.getString();
    }
}
