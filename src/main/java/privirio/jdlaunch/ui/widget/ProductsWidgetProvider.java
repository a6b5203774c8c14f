/*
 * Handles broadcasts for the product widget. Enabling and disabling store a flag in DataStore, and
 * disabling also clears the saved gender and deep link and cancels the refresh alarm. For an
 * update broadcast, onReceive copies the product extras into instance fields. It then drops the
 * broadcast or, after a 100 ms timer, calls the three-argument onUpdate, which forwards those
 * fields to UpdateWidgetService. The fields connect the two steps, so onReceive must set them
 * before the timer task reads them.
 */
package privirio.jdlaunch.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import privirio.jdlaunch.utils.DataStore;

public class ProductsWidgetProvider extends AppWidgetProvider {

    /**
     * The system widget update action, reused as the action on the widgets' click intents.
     */
    public static final String ACTION_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

    private String name;
    private String imageURL;
    private String launchStartDate;
    private String launchDate;
    private String deepLink;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Log.d("widget", "onEnabled");

        DataStore.saveIsWidgetEnabled(context, true);
    }

    @Override
    public void onDisabled(Context context) {

        Log.d("widget", "onDisabled");

        DataStore.saveIsWidgetEnabled(context, false);

        DataStore.saveUserGender(context, "");
        DataStore.saveProductDeepLink(context, "");

        WidgetAlarmUtil.cancelWidgetAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("widget", "onReceive");

        // A null name means the broadcast carries no product, such as one sent by the system
        // rather than by the app.
        name = intent.getStringExtra("name");
        imageURL = intent.getStringExtra("imageURL");
        launchStartDate = intent.getStringExtra("launchStartDate");
        launchDate = intent.getStringExtra("launchDate");
        deepLink = intent.getStringExtra("deepLink");

        // A name-less update passes only while the first-config flag is set, and passing clears
        // that flag, so only one such broadcast gets through.
        if (name == null && intent.getAction().equals(ACTION_UPDATE)) {
            if (DataStore.isFirstConfig(context)) {
                DataStore.saveIsFirstConfig(context, false);
            } else {
                return;
            }
        }

        // Update broadcasts are handled here and never reach the base class; any other action,
        // such as enable or disable, goes to the base class for dispatch.
        if (intent.getAction().equals(ACTION_UPDATE)) {
            onUpdate(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, getClass())
        );

        // Applies the same rule as onReceive to any caller that has no product name.
        if (name == null) {
            if (DataStore.isFirstConfig(context)) {
                DataStore.saveIsFirstConfig(context, false);
            } else {
                return;
            }
        }

        // The Timer runs the task once, 100 ms later, on its own thread, and then cancels itself
        // so that thread ends.
        final Timer timer = new Timer();

        final long timeToWait = 100;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onUpdate(context, appWidgetManager, allWidgetIds);
                timer.cancel();
            }
        }, timeToWait);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("widget", "onUpdate");

        // The ids passed in are replaced by a fresh lookup of every widget bound to this provider
        // class.
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        Intent service = new Intent(context.getApplicationContext(), UpdateWidgetService.class);

        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // The service starts only when a product name is present; all five extras are passed to it
        // as received.
        if (name != null) {
            service.putExtra("name", name);
            service.putExtra("imageURL", imageURL);
            service.putExtra("launchStartDate", launchStartDate);
            service.putExtra("launchDate", launchDate);
            service.putExtra("deepLink", deepLink);
            context.startService(service);
        }

        if (this.name == null && DataStore.isFirstConfig(context)) {
            DataStore.saveIsFirstConfig(context, false);
        }
    }
}
