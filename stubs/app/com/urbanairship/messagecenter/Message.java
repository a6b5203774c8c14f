/*
 * Stand-in for the Airship SDK's inbox message, which no registry here serves: a raw message of the
 * inbox.
 */
package com.urbanairship.messagecenter;

import com.urbanairship.json.JsonValue;

import org.json.JSONObject;

public class Message {
    private final JSONObject raw;

    Message(JSONObject raw) {
        this.raw = raw;
    }

    public String getMessageId() {
        return raw.optString("message_id");
    }

    public String getTitle() {
        return raw.optString("title");
    }

    public boolean isRead() {
        return !raw.optBoolean("unread", true);
    }

    public JsonValue getRawMessageJson() {
        return JsonValue.wrap(raw);
    }

    String getMessageBodyUrl() {
        return raw.optString("message_body_url");
    }

    public void delete() {
        Inbox.update(getMessageId(), true);
    }
}
