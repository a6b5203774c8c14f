/*
 * Configures Airship once the SDK is ready: turns on user notifications, installs
 * CustomNotificationProvider so pushes use the app icon, and registers a listener whose only
 * active behaviour is deciding how notification opens are handled. Config options come unchanged
 * from the superclass.
 */
package privirio.jdlaunch.notification;

import android.content.Context;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.NotificationActionButtonInfo;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.NotificationListener;

import java.util.Map;

public class SampleAutopilot extends Autopilot {
    private static final String MEDIUM_PUSH = "push";
    private static final String MEDIUM_MESSAGE_CENTRE = "messagecentre";

    @Override
    public void onAirshipReady(UAirship airship) {
        airship.getPushManager().setUserNotificationsEnabled(true);
        CustomNotificationProvider notificationProvider = new CustomNotificationProvider(UAirship.getApplicationContext(), airship.getAirshipConfigOptions());
        airship.getPushManager().setNotificationProvider(notificationProvider);

        // Callbacks other than onNotificationOpened do nothing, and the foreground button action
        // returns false.
        airship.getPushManager().setNotificationListener(new NotificationListener() {
            @Override
            public void onNotificationPosted(NotificationInfo notificationInfo) {

            }

            @Override
            public boolean onNotificationOpened(NotificationInfo notificationInfo) {
                // Returns true only when the opened message's actions include the key "^d", and
                // false when there are none or only other keys; the result tells Airship whether
                // the open was handled here.
                Map<String, ActionValue> actions = notificationInfo.getMessage().getActions();
                if (actions.isEmpty()) {
                    return false;
                }
                if (actions.containsKey("^d")) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onNotificationForegroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo notificationActionButtonInfo) {
                return false;
            }

            @Override
            public void onNotificationBackgroundAction(NotificationInfo notificationInfo, NotificationActionButtonInfo notificationActionButtonInfo) {

            }

            @Override
            public void onNotificationDismissed(NotificationInfo notificationInfo) {

            }
        });
    }

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        // Defers to the default loading of config options, with nothing added.
        return super.createAirshipConfigOptions(context);
    }
}
