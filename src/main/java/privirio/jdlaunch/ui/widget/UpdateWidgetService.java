/*
 * Draws one product onto every widget id it is given. It takes the product fields from the start
 * intent and picks a light or dark layout. For each id it builds new RemoteViews, sends them, then
 * loads the image on a background thread and sends them again. If a name and image URL are
 * present, it shows the name, launch status, separator and a click intent that opens WebActivity
 * with the deep link. A name of "default" without an image shows the default message instead. The
 * remoteViews field is shared with setLaunchStatus, which writes the status into whichever views
 * are current.
 */
package privirio.jdlaunch.ui.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import privirio.jdlaunch.R;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.utils.DataStore;

public class UpdateWidgetService extends Service {

    /**
     * Views for the widget id being built; setLaunchStatus writes into this field, so it must be
     * assigned before that call.
     */
    private RemoteViews remoteViews;

    @Override
    public void onStart(Intent intent, int startId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        final Intent appIntent = new Intent(getApplicationContext(), WebActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(appIntent);
        }

        String name = intent.getStringExtra("name");
        String imageURL = intent.getStringExtra("imageURL");
        String launchStartDate = intent.getStringExtra("launchStartDate");
        String launchDate = intent.getStringExtra("launchDate");
        String deepLink = intent.getStringExtra("deepLink");

        final int widgetLayout;

        // One layout is chosen for all ids in this start request.
        if (DataStore.isDarkModeEnabled(getApplicationContext())) {
            widgetLayout = R.layout.product_widget_layout_dark_mode;
        } else {
            widgetLayout = R.layout.product_widget_layout;
        }

        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : allWidgetIds) {
            // A fresh RemoteViews per id keeps one widget's changes out of another's.
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), widgetLayout);

            // The status stays hidden unless setLaunchStatus shows it below.
            remoteViews.setViewVisibility(R.id.status, View.INVISIBLE);
            if (name != null && imageURL != null) {
                remoteViews.setViewVisibility(R.id.logo1, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.default_message, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.logo2, View.VISIBLE);
                Log.d("Product", name);
                // Long names get a smaller font: a 42-character name is drawn at 14sp, and a
                // 41-character name at 16sp.
                float textSize = 16f;
                if (name.length() >= 42) {
                    textSize = 14f;
                }
                remoteViews.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);
                remoteViews.setTextViewText(R.id.name, name);
                remoteViews.setViewVisibility(R.id.name, View.VISIBLE);
                setLaunchStatus(launchStartDate, launchDate);
                remoteViews.setViewVisibility(R.id.separator, View.VISIBLE);

                /* Intents */
                Intent intentApp = new Intent(getApplicationContext(), WebActivity.class);
                intentApp.setAction(ProductsWidgetProvider.ACTION_UPDATE);
                intentApp.putExtra("deepLink", deepLink);
                // Request code 0 and the same action and component give every widget the same
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the latest deep
                // link.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

            } else if (name != null && name.equals("default")) {
                remoteViews.setViewVisibility(R.id.status, View.INVISIBLE);
                remoteViews.setTextViewTextSize(R.id.default_message, TypedValue.COMPLEX_UNIT_SP, 19.5f);
                remoteViews.setTextViewText(R.id.default_message, getString(R.string.widget_default_message));
            }

            // The text is sent first, so the widget shows it while the image is still loading.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
            // The image is set once the views are sent, so no two threads change them at once
            if (name != null && imageURL != null) {
                requestImage(remoteViews, imageURL, widgetId);
            }
            stopSelf();
            super.onStart(intent, startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picasso's get() blocks until the image downloads, so the request runs on its own
     * HandlerThread. On success it sets the bitmap, makes the image visible and sends the whole
     * view set again for the id. On an IOException the stack trace is printed and the widget keeps
     * its text without an image.
     */
    public void requestImage(final RemoteViews remoteViews, final String imageURL, final int widgetId) {
        HandlerThread handlerThread = new HandlerThread("RequestWidgetProducts");
        handlerThread.start();
        Handler asyncHandler = new Handler(handlerThread.getLooper());

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap image = Picasso.get().load(imageURL).get();
                    try {
                        remoteViews.setImageViewBitmap(R.id.imageview1, image);
                        remoteViews.setViewVisibility(R.id.imageview1, View.VISIBLE);

                        AppWidgetManager.getInstance(getApplicationContext())
                                .updateAppWidget(widgetId, remoteViews);

                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
        // quitSafely lets the runnable already posted run before the looper stops, so the thread
        // ends once the download finishes.
        handlerThread.quitSafely();
    }

    /**
     * Parses both timestamps as UTC and compares them with the current instant to pick the status
     * text: open while between them, opening day/month before the start, and closed after the end.
     * If either parse throws ParseException, the status is set to an empty string but is still
     * made visible.
     */
    private void setLaunchStatus(String launchStartDate, String launchDate) {

        String launchStatus = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The launch dates are UTC
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {

            Date startDate = simpleDateFormat.parse(launchStartDate);
            Date endDate = simpleDateFormat.parse(launchDate);

            // A Date is an instant whatever the zone, so the UTC calendar only supplies "now" for
            // the comparisons.
            Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date currentTime = calendarUTC.getTime();

            if (currentTime.after(startDate) && currentTime.before(endDate)) {

                // The store-name string resource decides whether the status is written in mixed
                // case or upper case.
                if (getResources().getString(R.string.store_name_widget_request).contains("footpatrol")) {

                    // Draw Open
                    launchStatus = "Draw Open";

                } else {

                    // DRAW OPEN
                    launchStatus = "DRAW OPEN";
                }
            } else if (currentTime.before(startDate)) {
                // Draw Opens dd/mm"
                Calendar cal = Calendar.getInstance();
                // This calendar uses the device's default zone, so the shown day and month are
                // local, not UTC.
                cal.setTime(startDate);

                // Calendar.MONTH counts from 0, hence the +1 to show the calendar month.
                String drawOpensDate = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1);
                if (getResources().getString(R.string.store_name_widget_request).contains("footpatrol")) {

                    // Draw Opens 2/10"
                    launchStatus = "Draw Opens " + drawOpensDate;
                } else {

                    // DRAW OPENS 2/10"
                    launchStatus = "DRAW OPENS " + drawOpensDate;
                }
            } else if (currentTime.after(endDate)) {
                // The closed status has only an upper-case form.
                launchStatus = "DRAW CLOSED";
            }
        } catch (ParseException ignore) { }

        remoteViews.setTextViewText(R.id.status, launchStatus);
        remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
    }
}
