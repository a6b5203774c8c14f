/*
 * Stand-in for the Airship SDK's channel, which no registry here serves: the channel id is made once
 * and kept.
 */
package com.urbanairship.channel;

import android.content.SharedPreferences;

import java.util.UUID;

public class AirshipChannel {
    private static final String CHANNEL_ID = "channel_id";
    private final SharedPreferences preferences;

    public AirshipChannel(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getId() {
        if (!preferences.contains(CHANNEL_ID)) {
            preferences.edit().putString(CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
        return preferences.getString(CHANNEL_ID, null);
    }
}
