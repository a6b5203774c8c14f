/*
 * The app's start here, where Robolectric is its host (the README's start command runs it; the test
 * run leaves it out). It starts the Mosaic API stand-in, lets Robolectric create the Application
 * from the manifest, launches WebActivity and does what Android, the page and the user would:
 *   -Dstart.intent   launcher (default), a deep-link URI, path:<path> (a notification's tap), or
 *                    configure:<n> (a widget added and configured, gender item n)
 *   -Dstart.post     a JSON array of bridge messages, handed to the page's "Android" interface
 *   -Dstart.push     a push's extras as JSON ({"alert": ..., "actions": {...}}): delivered, then opened
 *   -Dstart.inbox    a JSON file of inbox messages, stored as the inbox server's sync stores them
 *   -Dstart.taps     the message center's taps in turn: check:<row> (a row's checkbox), delete (the action mode's delete),
 *                    done (the action mode's done button)
 *   -Dstart.dark     true: dark mode comes on while the app is open
 *   -Dstart.alarms   true: the alarms set come due now (the widget's job runs), and the last notification is tapped
 *   -Dstart.tapWidget true: the configured widget is tapped
 * and prints what the screen then shows.
 */
package privirio.jdlaunch;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.Inbox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import privirio.jdlaunch.stubs.CalendarProvider;
import privirio.jdlaunch.stubs.MosaicApiServer;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.ui.messages.CustomMessageListFragment;
import privirio.jdlaunch.ui.messages.MessagesActivity;
import privirio.jdlaunch.ui.widget.UpdateWidgetService;
import privirio.jdlaunch.ui.widget.WidgetAlarmUtil;
import privirio.jdlaunch.ui.widget.WidgetJobService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The Application Robolectric created from the manifest. Every system service and shadow below
     * is read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller for the current WebActivity. settle replaces it when a WebActivity is started
     * after the old one has finished.
     */
    private ActivityController<WebActivity> web;
    /**
     * Zero until a configure start creates a widget. settle prints the widget's views only when
     * this is non-zero.
     */
    private int widgetId;
    /**
     * The posted-back script printed last, so an unchanged script is not printed again on later
     * passes.
     */
    private String lastPosted;

    @Test
    public void start() throws Exception {
        // The API server starts first and reads its responses from stubs/data, so the activity's
        // first requests find it.
        MosaicApiServer.start(new File("stubs/data"));
        // Registers the calendar and Picasso providers under these authorities, so resolver calls
        // to them reach these classes.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class, "privirio.jdlaunch.com.squareup.picasso");
        // Granted up front so the app's calendar reads and writes are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        String inbox = System.getProperty("start.inbox");
        if (inbox != null) {
            // Copied in before any activity starts, replacing any existing file, so the message
            // center loads it as its stored inbox.
            Files.copy(Paths.get(inbox), new File(app.getFilesDir(), Inbox.FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        String given = System.getProperty("start.intent", "launcher");
        // The launcher intent is the default. Each prefix below swaps in the intent that route
        // would deliver.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (given.startsWith("path:")) {
            // substring(5) drops the "path:" prefix, so path:/drops gives the extra /drops.
            intent = new Intent(Intent.ACTION_VIEW).putExtra("path", given.substring(5));
        } else if (given.startsWith("configure")) {
            // The widget must exist before the configure intent can name its id.
            widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LaunchWidgetSmall.class, R.layout.product_widget_layout);
            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        } else if (!given.equals("launcher")) {
            // Any other value is parsed as a URI and sent as a VIEW intent.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given));
        }
        // setClass points every route straight at WebActivity, so no intent resolution is needed
        // to open it.
        open(intent.setClass(app, WebActivity.class));
        if (given.startsWith("configure")) {
            System.out.println("Dialog: " + String.join(", ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
            // The item number follows the colon, so configure:1 clicks item 1. A configure value
            // without a colon and a number makes parseInt throw.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(given.substring(given.indexOf(':') + 1)));
            settle();
            // settle has run the configuration to its end, so the result code is final here.
            System.out.println("Result: " + (shadowOf(web.get()).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        }

        // Each element is handed to the page's interface as its own JSON text, in order, with a
        // settle after each so its effects finish first.
        JSONArray messages = new JSONArray(System.getProperty("start.post", "[]"));
        for (int i = 0; i < messages.length(); i++) {
            System.out.println("Page posts: " + messages.get(i));
            ((WebActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android")).postMessage(messages.get(i).toString());
            settle();
        }

        String push = System.getProperty("start.push");
        if (push != null) {
            JSONObject extras = new JSONObject(push);
            Bundle bundle = new Bundle();
            bundle.putString("alert", extras.optString("alert"));
            // Only alert and actions are copied. actions stays a JSON string, and a push without
            // an actions object puts null under that key.
            bundle.putString("actions", extras.optJSONObject("actions") != null ? extras.getJSONObject("actions").toString() : null);
            // deliverPush posts the notification, which tapLastNotification then prints and opens.
            UAirship.shared().getPushManager().deliverPush(bundle);
            tapLastNotification();
        }
        if (Boolean.getBoolean("start.dark")) {
            Configuration dark = new Configuration(app.getResources().getConfiguration());
            // NIGHT_YES with a normal type is the night configuration. configurationChange hands
            // it to the running activity.
            dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            System.out.println("Dark mode on");
            web.configurationChange(dark);
            settle();
        }
        if (Boolean.getBoolean("start.alarms")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
            // Every scheduled alarm fires now, whatever its trigger time.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarms.fireAlarm(alarm);
            }
            settle();
            // The alarms' work may post a notification, so the newest one is opened.
            tapLastNotification();
        }
        if (Boolean.getBoolean("start.tapWidget")) {
            System.out.println("Widget tapped");
            // Clicking the widget's layout sends its click intent, and settle opens the activity
            // it starts.
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.layout).performClick();
            settle();
        }
    }

    private void tapLastNotification() throws Exception {
        // Prints every notification and keeps the last one in the manager's order. Nothing is
        // opened when there are none.
        Notification last = null;
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.get(Notification.EXTRA_TEXT) + " (small icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()) + ")");
            last = notification;
        }
        if (last != null) {
            System.out.println("Notification tapped");
            // Sending the content intent starts its target, and settle routes the started
            // activity.
            last.contentIntent.send();
            settle();
        }
    }

    private void open(Intent intent) throws Exception {
        // setup runs create, start and resume. settle then lets the first load finish.
        web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        settle();
    }

    private WebView webView() {
        return web.get().findViewById(R.id.web_view);
    }

    /** Runs the main thread and the app's background requests until the screen is still, as Android would. */
    private void settle() throws Exception {
        // Twenty passes of 100 ms give background requests about two seconds. Each pass drains the
        // main looper and then handles what it started.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Intent started;
            // Robolectric records started activities without opening them, so each one is resolved
            // against the manifest and opened here.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("Started: " + started);
                ResolveInfo target = app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
                // An intent that no activity resolves gets an empty name, so it is printed but not
                // opened.
                String activity = target != null ? target.activityInfo.name : "";
                if (activity.equals(WebActivity.class.getName())) {
                    // A finished WebActivity is replaced by a new one. A running one receives the
                    // intent through newIntent.
                    if (web.get().isFinishing()) {
                        open(started);
                    } else {
                        web.newIntent(started);
                    }
                } else if (activity.equals(MessagesActivity.class.getName())) {
                    showMessages(Robolectric.buildActivity(MessagesActivity.class, started).setup().get());
                }
            }
            JobScheduler jobs = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
            // The request code is used as the job id. Cancelling the job before its work runs
            // keeps later passes from running it again.
            if (jobs.getPendingJob(WidgetAlarmUtil.WIDGET_JOB_SERVICE_REQUEST_CODE) != null) {
                // The system runs the widget job's work, which Robolectric's JobScheduler does not keep
                System.out.println("Widget job runs");
                jobs.cancel(WidgetAlarmUtil.WIDGET_JOB_SERVICE_REQUEST_CODE);
                // Reached by reflection from this package, with the request action as its intent.
                Method work = WidgetJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                work.invoke(Robolectric.buildService(WidgetJobService.class).create().get(), new Intent(WidgetJobService.ACTION_WIDGET_REQUEST_PRODUCT));
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("Service: " + started);
                if (new ComponentName(app, UpdateWidgetService.class).equals(started.getComponent())) {
                    // Only UpdateWidgetService starts are run; other services are printed and
                    // dropped. The sleep gives the service's image load time before the next pass.
                    Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
                    Thread.sleep(500);
                }
            }
        }
        // A finished activity's WebView is not printed.
        if (!web.get().isFinishing()) {
            System.out.println("WebView shows: " + shadowOf(webView()).getLastLoadedUrl());
            String posted = shadowOf(webView()).getLastEvaluatedJavascript();
            // getLastEvaluatedJavascript keeps returning the same script, so a script is printed
            // only when it changes.
            if (posted != null && !posted.equals(lastPosted)) {
                System.out.println("Posted back: " + posted);
                lastPosted = posted;
            }
        }
        if (widgetId != 0) {
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
            ImageView image = widget.findViewById(R.id.imageview1);
            // Hidden views print as empty, so a widget showing only the default message prints
            // just that field.
            System.out.println("Widget: " + text(widget, R.id.name) + " | " + text(widget, R.id.status) + " | " + text(widget, R.id.default_message)
                    + (image.getVisibility() == View.VISIBLE && image.getDrawable() != null ? " | image" : ""));
        }
    }

    private void showMessages(MessagesActivity messages) throws Exception {
        // Lets the list load before its rows are printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Messages screen: " + messages.getSupportActionBar().getTitle());
        CustomMessageListFragment list = (CustomMessageListFragment) messages.getSupportFragmentManager().findFragmentById(R.id.messages_content_frame);
        showRows(list);
        // Read after each tap to report whether the action mode is open.
        Field actionMode = MessagesActivity.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        // Taps run in the given order. With no property, the split yields one empty entry, which
        // is skipped without idling or printing.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.startsWith("check:")) {
                // substring(6) drops the "check:" prefix, so check:2 clicks the checkbox of the
                // third row on screen.
                list.getAbsListView().getChildAt(Integer.parseInt(tap.substring(6))).findViewById(R.id.message_list_item_checkbox).performClick();
            } else if (tap.equals("delete")) {
                ((ActionMode) actionMode.get(messages)).getMenu().performIdentifierAction(R.id.delete, 0);
            } else if (tap.equals("done")) {
                ((ActionMode) actionMode.get(messages)).finish();
            } else {
                continue;
            }
            ShadowLooper.idleMainLooper();
            System.out.println("Tapped " + tap + ", action mode " + (actionMode.get(messages) != null ? "open" : "closed"));
            showRows(list);
        }
    }

    private void showRows(CustomMessageListFragment list) {
        // getChildCount counts only the rows on screen, so rows scrolled out of view are not
        // printed.
        for (int i = 0; i < list.getAbsListView().getChildCount(); i++) {
            View row = list.getAbsListView().getChildAt(i);
            System.out.println("  " + text(row, R.id.message_list_item_title) + " | " + text(row, R.id.message_list_item_text)
                    + (row.findViewById(R.id.message_list_item_badge).getVisibility() == View.VISIBLE ? " | unread" : "")
                    + (((CheckBox) row.findViewById(R.id.message_list_item_checkbox)).isChecked() ? " | checked" : ""));
        }
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view that is not VISIBLE gives empty text, so hidden fields print as blanks.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
