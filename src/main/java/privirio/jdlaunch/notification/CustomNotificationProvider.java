/*
 * Builds Airship push notifications the same way as the library's default provider but forces the
 * app's own small icon; SampleAutopilot installs it.
 */
package privirio.jdlaunch.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

import privirio.jdlaunch.R;

public class CustomNotificationProvider extends AirshipNotificationProvider {
    public CustomNotificationProvider(Context context, AirshipConfigOptions configOptions) {
        super(context, configOptions);
    }

    @Override
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        // The superclass runs first so the icon set next overrides whatever icon it chose.
        builder = super.onExtendBuilder(context, builder, arguments);
        builder.setSmallIcon(R.mipmap.ic_notification);
        return builder;
    }
}
