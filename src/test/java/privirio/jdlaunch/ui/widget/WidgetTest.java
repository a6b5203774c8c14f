/*
 * Checks the product widget from configuration to display: the configure dialog that picks a
 * gender, the enable, update and disable broadcasts, UpdateWidgetService filling the views, the
 * alarm and job behind periodic refresh, and the tap that opens WebActivity. Widgets are created
 * through Robolectric's AppWidgetManager shadow and read back with text(). Services the app only
 * starts are run by hand with Robolectric.buildService. Several assertions depend on the product
 * data the app fetches in these tests, such as the name Runner 90 Trainers.
 */
package privirio.jdlaunch.ui.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import privirio.jdlaunch.AppTest;
import privirio.jdlaunch.LaunchWidgetLarge;
import privirio.jdlaunch.LaunchWidgetSmall;
import privirio.jdlaunch.R;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.utils.DataStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    /**
     * A long product name. With it the small widget's name text is 14, where the short Runner
     * keeps 16.
     */
    private static final String WOMENS = "Court Classic Low Women's Trainers in Cloud White and Sail";

    private AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private int addWidget(Class<? extends ProductsWidgetProvider> size) {
        return shadowOf(manager()).createWidget(size, R.layout.product_widget_layout);
    }

    private TextView text(int widgetId, int viewId) {
        return shadowOf(manager()).getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * Runs the UpdateWidgetService that the widget started, as Android would. Robolectric hands a
     * widget's broadcast to both sizes, and the size without widgets starts one for no widget.
     */
    private Intent runStartedService() throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] service = new Intent[1];
        await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            // Started services come off one per poll. An intent with no widget ids is skipped, and
            // the first one that has ids is kept.
            int[] ids = started == null ? null : started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids != null && ids.length > 0) {
                service[0] = started;
            }
            return service[0] != null;
        });
        assertEquals(UpdateWidgetService.class.getName(), service[0].getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, running onStartCommand as the system
        // would.
        Robolectric.buildService(UpdateWidgetService.class, service[0]).create().startCommand(0, 1);
        return service[0];
    }

    /** The tap's PendingIntent as an earlier update for another product left it. */
    private void earlierTap() {
        // Request code 0 and an intent that differs only in its extras. Extras do not make
        // PendingIntents distinct, so the service must replace these extras, or a tap would open
        // product 1.
        PendingIntent.getActivity(app, 0, new Intent(app, WebActivity.class).setAction(ProductsWidgetProvider.ACTION_UPDATE)
                .putExtra("deepLink", "launches://launch/p/1"), 0);
    }

    private Intent tap(int widgetId) {
        shadowOf(manager()).getViewFor(widgetId).findViewById(R.id.layout).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private void runService(String name, String start, String end) {
        Intent service = new Intent(app, UpdateWidgetService.class).putExtra("name", name)
                .putExtra("imageURL", "https://api-host.example/images/launch.png").putExtra("launchStartDate", start)
                .putExtra("launchDate", end).putExtra("deepLink", "launches://launch/p/7")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager().getAppWidgetIds(new ComponentName(app, LaunchWidgetSmall.class)));
        Robolectric.buildService(UpdateWidgetService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void configurationSendsAProductOfThePickedGenderToTheWidget() throws Exception {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        WebActivity activity = launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog's item 1 is Women. The tests pick genders by this position.
        assertEquals("Women", dialog.getItems()[1]);
        dialog.clickOnItem(1);

        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Women", DataStore.getUserGender(app));
        assertEquals("launches://launch/p/100002", DataStore.getProductDeepLink(app));
        // The alarm's PendingIntent targets WidgetJobReceiver, which shows that configuration also
        // scheduled the periodic refresh.
        assertEquals(WidgetJobReceiver.class.getName(), shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertArrayEquals(new int[]{widgetId}, runStartedService().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(WOMENS, text(widgetId, R.id.name).getText().toString());
    }

    @Test
    public void configurationWithoutProductsShowsTheDefaultMessage() throws Exception {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        WebActivity activity = launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Item 2 is a choice that yields no product, so once the service runs, the default message
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        runStartedService();
        assertEquals(app.getString(R.string.widget_default_message), text(widgetId, R.id.default_message).getText().toString());

        // the same when the products can't be had
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        try {
            WebActivity offline = launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            await(offline::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void launchRefreshesAnEnabledWidget() throws Exception {
        // With the widget flagged as enabled, the launch starts an update, and the service run
        // then shows the fetched product's name.
        DataStore.saveIsWidgetEnabled(app, true);
        int widgetId = addWidget(LaunchWidgetSmall.class);
        launch();
        runStartedService();
        assertEquals("Runner 90 Trainers", text(widgetId, R.id.name).getText().toString());
    }

    @Test
    public void enabledWidgetRecordsItsSizeAndAnUpdateStartsTheService() throws Exception {
        // ENABLED sent to the large provider records both that a widget exists and that it is the
        // large size.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, LaunchWidgetLarge.class));
        ShadowLooper.idleMainLooper();
        assertTrue(DataStore.isWidgetEnabled(app));
        assertTrue(DataStore.isLargeWidget(app));

        int widgetId = addWidget(LaunchWidgetLarge.class);
        // The broadcast's name extra is passed on to the started service, together with the large
        // widget's id.
        app.sendBroadcast(new Intent(ProductsWidgetProvider.ACTION_UPDATE).setClass(app, LaunchWidgetLarge.class).putExtra("name", "Runner"));
        Intent service = runStartedService();
        assertEquals("Runner", service.getStringExtra("name"));
        assertArrayEquals(new int[]{widgetId}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void disabledWidgetClearsItsSettingsAndAlarm() {
        DataStore.saveIsFirstConfig(app, false);
        DataStore.saveIsWidgetEnabled(app, true);
        DataStore.saveUserGender(app, "Men");
        DataStore.saveProductDeepLink(app, "launches://launch/p/1");
        // Sets an alarm so that DISABLED can be seen cancelling it. The gender and deep link read
        // back as empty strings afterwards.
        WidgetAlarmUtil.startWidgetAlarm(app);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, LaunchWidgetSmall.class));
        ShadowLooper.idleMainLooper();
        assertFalse(DataStore.isWidgetEnabled(app));
        assertEquals("", DataStore.getUserGender(app));
        assertEquals("", DataStore.getProductDeepLink(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceShowsTheProductAndItsTapOpensTheApp() throws Exception {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        earlierTap();
        // Future dates keep the status on DRAW OPENS followed by the start day first, so a start
        // of 2099-03-02 shows 2/3.
        runService(WOMENS, "2099-03-02T09:00:00.000", "2099-03-04T09:00:00.000");
        assertEquals(WOMENS, text(widgetId, R.id.name).getText().toString());
        assertEquals(14f, text(widgetId, R.id.name).getTextSize(), 0.01f);
        assertEquals("DRAW OPENS 2/3", text(widgetId, R.id.status).getText().toString());
        // The image loads in the background, so the test waits for it to become visible.
        await(() -> shadowOf(manager()).getViewFor(widgetId).findViewById(R.id.imageview1).getVisibility() == View.VISIBLE);

        Intent tap = tap(widgetId);
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the update action and this run's deep link p/7, not the p/1 left by
        // earlierTap.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, tap.getAction());
        assertEquals("launches://launch/p/7", tap.getStringExtra("deepLink"));
    }

    @Test
    public void launchStatusFollowsTheDrawDatesAndShortNamesStayLarge() {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String today = String.format("%tY-%<tm-%<td", now);
        // Starting today at midnight UTC and ending next New Year puts now inside the draw window,
        // so the status is DRAW OPEN. Runner is short, so the name keeps size 16.
        runService("Runner", today + "T00:00:00.000", (now.get(Calendar.YEAR) + 1) + "-01-01T00:00:00.000");
        assertEquals("DRAW OPEN", text(widgetId, R.id.status).getText().toString());
        assertEquals(16f, text(widgetId, R.id.name).getTextSize(), 0.01f);
        // A window that ended in 2001 gives DRAW CLOSED.
        runService("Runner", "2001-01-01T00:00:00.000", "2001-01-02T00:00:00.000");
        assertEquals("DRAW CLOSED", text(widgetId, R.id.status).getText().toString());

        // the dates are UTC, on a device in any time zone
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
        try {
            // The start is one hour ahead in UTC. For example, at 12:00 UTC the start is 13:00,
            // while local time in GMT+10 is 22:00. Read as local time, the start would already be
            // past and show DRAW OPEN, so DRAW OPENS shows the dates are parsed as UTC.
            String inAnHour = String.format("%tY-%<tm-%<tdT%<tH:%<tM:00.000", Instant.now().plusSeconds(3600).atZone(ZoneOffset.UTC));
            runService("Runner", inAnHour, "2099-01-01T00:00:00.000");
            assertTrue(text(widgetId, R.id.status).getText().toString().startsWith("DRAW OPENS"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void periodicRefreshUpdatesTheWidgetFromTheApi() throws Exception {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        earlierTap();
        WidgetAlarmUtil.startWidgetAlarm(app);
        // Firing the alarm runs WidgetJobReceiver, after which a WidgetJobService job is pending
        // instead of the widget being updated directly.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(WidgetJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The system runs the job's work
        WidgetJobService service = Robolectric.buildService(WidgetJobService.class).create().get();
        // The pending job is not run here by itself, so its work is called directly with the
        // request action.
        service.onHandleWork(new Intent(WidgetJobService.ACTION_WIDGET_REQUEST_PRODUCT));
        await(() -> "Runner 90 Trainers".equals(text(widgetId, R.id.name).getText().toString()));
        assertEquals("DRAW CLOSED", text(widgetId, R.id.status).getText().toString());
        assertEquals(View.VISIBLE, text(widgetId, R.id.name).getVisibility());
        ImageView image = shadowOf(manager()).getViewFor(widgetId).findViewById(R.id.imageview1);
        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The tap carries the product the refresh fetched, not the p/1 from earlierTap.
        assertEquals("launches://launch/p/100001", tap(widgetId).getStringExtra("deepLink"));
    }

    @Test
    public void widgetTapOpensTheSavedProduct() {
        DataStore.saveProductDeepLink(app, "launches://launch/p/100001");
        launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("deepLink", "launches://launch/p/100001"));
        assertEquals(WEB + "&appversion=2#p/100001", web().getLastLoadedUrl());
    }

    @Test
    public void darkModeIsSavedAndTheWidgetFollowsIt() throws Exception {
        int widgetId = addWidget(LaunchWidgetSmall.class);
        launch();
        // the enabled widget's refresh from the launch comes first
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Configuration dark = new Configuration(app.getResources().getConfiguration());
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(dark);
        assertTrue(DataStore.isDarkModeEnabled(app));
        // The last broadcast sent goes to the small provider with darkMode set to true.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(LaunchWidgetSmall.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("darkMode", false));

        runService("Runner", "2001-01-01T00:00:00.000", "2001-01-02T00:00:00.000");
        // With dark mode saved, the service draws the name in opaque white.
        assertEquals(0xFFFFFFFF, text(widgetId, R.id.name).getCurrentTextColor());
    }
}
