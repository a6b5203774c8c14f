/*
 * Stand-in for the Airship SDK's push manager, which no registry here serves. deliverPush stands in
 * for the push service: it takes a push's extras, "alert" and "actions" (a JSON object).
 */
package com.urbanairship.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

public class PushManager {
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

    private boolean userNotificationsEnabled;
    private AirshipNotificationProvider notificationProvider;
    private NotificationListener notificationListener;
    private int nextNotificationId = 1000;

    public void setUserNotificationsEnabled(boolean userNotificationsEnabled) {
        this.userNotificationsEnabled = userNotificationsEnabled;
    }

    public void setNotificationProvider(AirshipNotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void deliverPush(Bundle extras) {
        if (!userNotificationsEnabled || notificationProvider == null) {
            return;
        }
        Context context = UAirship.getApplicationContext();
        int id = nextNotificationId++;
        PushMessage message = new PushMessage(extras);
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName()).putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notificationProvider.onCreateNotification(context, new NotificationArguments(message, contentIntent)));
        if (notificationListener != null) {
            notificationListener.onNotificationPosted(new NotificationInfo(message));
        }
    }

    public void onNotificationOpened(Intent intent) {
        Context context = UAirship.getApplicationContext();
        PushMessage message = new PushMessage(intent.getExtras());
        if (notificationListener == null || !notificationListener.onNotificationOpened(new NotificationInfo(message))) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Only the "^d" deep-link action is carried out here and any other action in the push is
        // ignored, whereas the Airship SDK runs each action a push carries.
        ActionValue deepLink = message.getActions().get("^d");
        if (deepLink != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.getString()));
            context.startActivity(view.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
