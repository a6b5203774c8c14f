/*
 * Stand-in for the Airship SDK's notification provider, which no registry here serves: it builds a
 * push's notification, then lets subclasses extend the builder.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

/**
 * Ignores its config options and sets a fixed small icon in onExtendBuilder, whose default in
 * Airship returns the builder unchanged.
 */
public class AirshipNotificationProvider {

    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    public Notification onCreateNotification(Context context, NotificationArguments arguments) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(arguments.getMessage().getAlert())
                .setContentIntent(arguments.getContentIntent())
                .setAutoCancel(true);
        return onExtendBuilder(context, builder, arguments).build();
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder.setSmallIcon(android.R.drawable.ic_popup_reminder);
    }
}
