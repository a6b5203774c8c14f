/*
 * Stand-in for the Airship SDK's UAirship, which no registry here serves: the shared instance that
 * Autopilot takes off, with its push manager, channel and contact.
 */
package com.urbanairship;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship instance;
    private static Context applicationContext;

    private final AirshipConfigOptions configOptions;
    private final PushManager pushManager = new PushManager();
    private final AirshipChannel channel;
    private final Contact contact;

    private UAirship(AirshipConfigOptions configOptions, SharedPreferences preferences) {
        this.configOptions = configOptions;
        this.channel = new AirshipChannel(preferences);
        this.contact = new Contact(preferences);
    }

    static void takeOff(Application application, AirshipConfigOptions configOptions) {
        applicationContext = application;
        instance = new UAirship(configOptions, application.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE));
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                instance.pushManager.onNotificationOpened(intent);
            }
        }, new IntentFilter(PushManager.ACTION_NOTIFICATION_OPENED));
    }

    /**
     * Before takeOff has run, this stub returns null, whereas the Airship SDK's shared() requires
     * takeOff to have been called first.
     */
    public static UAirship shared() {
        return instance;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    public Contact getContact() {
        return contact;
    }
}
