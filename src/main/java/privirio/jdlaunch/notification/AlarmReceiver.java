/*
 * Turns an alarm broadcast into a status-bar notification that opens WebActivity on a deep-link
 * path. onReceive reads the message and action extras, pulls the path out of the action's JSON,
 * wraps a WebActivity intent in a PendingIntent and posts the notification.
 */
package privirio.jdlaunch.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import privirio.jdlaunch.R;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null){
            Log.i("Alarm", "Alarm received" + message);
        }

        String action = intent.getStringExtra("action");
        String deepLinkPath = "";
        // The action must be JSON shaped like {"messageType": ..., "data": {"path": "/x"}}, and
        // messageType is read only so that its absence throws; a missing key or bad JSON is logged
        // and leaves the path empty, yet the notification still opens WebActivity.
        if (action != null) {
            try {
                JSONObject json = new JSONObject(action);
                json.getString("messageType");
                JSONObject data = json.getJSONObject("data");
                deepLinkPath = data.getString("path");
            } catch (JSONException ex) {
                Logger.logException(ex);
            }
        }

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkPath), context, WebActivity.class);
        web.putExtra("path", deepLinkPath);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes
        // activities above a WebActivity already in the task.
        web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int PENDING_INTENT_REQUEST_CODE = 5;
        // With a fixed request code, FLAG_UPDATE_CURRENT reuses one PendingIntent for each path.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                PENDING_INTENT_REQUEST_CODE, web, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(message);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 1 means each new alarm replaces the previous notification instead of
        // adding another.
        manager.notify(1, builder.build());
    }
}
