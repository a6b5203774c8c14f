/*
 * Stand-in for the Airship SDK's contact, which no registry here serves: the named user is kept until
 * reset.
 */
package com.urbanairship.contacts;

import android.content.SharedPreferences;

public class Contact {
    private static final String NAMED_USER_ID = "named_user_id";
    private final SharedPreferences preferences;

    public Contact(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void identify(String namedUserId) {
        preferences.edit().putString(NAMED_USER_ID, namedUserId).apply();
    }

    public void reset() {
        preferences.edit().remove(NAMED_USER_ID).apply();
    }

    public String getNamedUserId() {
        return preferences.getString(NAMED_USER_ID, null);
    }
}
