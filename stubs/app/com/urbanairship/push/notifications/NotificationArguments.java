/*
 * Stand-in for the Airship SDK's notification arguments, which no registry here serves.
 */
package com.urbanairship.push.notifications;

import android.app.PendingIntent;

import com.urbanairship.push.PushMessage;

public class NotificationArguments {
    private final PushMessage message;
    private final PendingIntent contentIntent;

    public NotificationArguments(PushMessage message, PendingIntent contentIntent) {
        this.message = message;
        this.contentIntent = contentIntent;
    }

    public PushMessage getMessage() {
        return message;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }
}
