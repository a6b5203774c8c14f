/*
 * Schedules and cancels a repeating alarm that sends a broadcast to WidgetJobReceiver every 120
 * minutes. Both operations build the PendingIntent the same way, with the same component and
 * request code, so a cancel matches the alarm set by a start.
 */
package privirio.jdlaunch.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class WidgetAlarmUtil {

    public static int WIDGET_JOB_SERVICE_REQUEST_CODE = 99;
    public static int INTERVAL_PERIOD_MINUTES = 120;

    public static void startWidgetAlarm(final Context context) {
        // 120 minutes × 60 × 1000 gives 7,200,000 ms between alarms.
        long interval = INTERVAL_PERIOD_MINUTES * 60 * 1000L;

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent jobRequestIntent = getAlarmIntent(context);
        // Any alarm already set for this PendingIntent is removed first, so repeated starts leave
        // only one schedule.
        alarmManager.cancel(jobRequestIntent);
        // The first alarm is due immediately; RTC does not wake the device, and inexact timing
        // lets the system batch the alarm with others.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                interval, jobRequestIntent);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        final Intent intent = new Intent(context, WidgetJobReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                WIDGET_JOB_SERVICE_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    public static void cancelWidgetAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(getAlarmIntent(context));
    }
}
