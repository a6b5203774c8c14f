/*
 * Sends each bridge message type through the launched WebActivity and checks what it does on the
 * Android side: alarms and saved notifications, custom tabs, calendar rows, permission prompts,
 * share intents, Hawk headers, the Airship contact, AppsFlyer logs, review requests, image sharing
 * and the message centre.
 */
package privirio.jdlaunch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import privirio.jdlaunch.stubs.CalendarProvider;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.ui.messages.MessagesActivity;
import privirio.jdlaunch.utils.Credentials;
import privirio.jdlaunch.utils.DataStore;
import privirio.jdlaunch.utils.RequestConfig;
import privirio.jdlaunch.utils.TimeStamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {

    /**
     * One notification entry: a date in ISO UTC form, a message text, and a navigate action whose
     * path a tap should open.
     */
    private static String notification(String date, String path) {
        return "{\"date\":\"" + date + "\",\"message\":\"Draw opens\",\"action\":{\"messageType\":\"navigate\",\"data\":{\"path\":\"" + path + "\"}}}";
    }

    /**
     * Joins the entries with commas into the notifications array of a single
     * notification-subscribe message.
     */
    private static String subscribe(String... notifications) {
        return "{\"messageType\":\"notification-subscribe\",\"data\":{\"notifications\":[" + String.join(",", notifications) + "]}}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void notificationSubscribeSetsAlarmsAndReplacesTheOldOnes() throws Exception {
        launch();
        post(subscribe(notification("2099-01-01T10:00:00.000Z", "/a"), notification("2099-01-02T10:00:00.000Z", "/b")));
        assertEquals("{\"messageType\":\"notification-subscribe\",\"data\":{\"success\":true}}", answer().toString());
        assertEquals(2, alarms().getScheduledAlarms().size());
        // 4070944800000 is 2099-01-01T10:00:00Z in epoch milliseconds, so the alarm is set for the
        // entry's own date.
        assertEquals(4070944800000L, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
        // Both entries are also persisted through DataStore.
        assertEquals(2, DataStore.getSavedNotifications(app).getJSONArray("notifications").length());

        // A second subscribe with one entry leaves one alarm and one saved entry, so a subscribe
        // replaces the earlier set rather than adding to it.
        post(subscribe(notification("2099-02-01T10:00:00.000Z", "/c")));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1, DataStore.getSavedNotifications(app).getJSONArray("notifications").length());
    }

    @Test
    public void notificationsFromThePastAreSkippedWhateverStartedTheApp() {
        // The app is started from an attribution intent instead of the launcher, and the entry
        // dated 2000 is still dropped, leaving two alarms for three entries.
        launch(new Intent("deeplink_onelink").putExtra("productString", "9"));
        post(subscribe(notification("2099-01-01T10:00:00.000Z", "/a"), notification("2000-01-01T10:00:00.000Z", "/b"),
                notification("2099-01-03T10:00:00.000Z", "/c")));
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsANotificationWhoseTapOpensThePath() throws Exception {
        launch();
        post(subscribe(notification("2099-01-01T10:00:00.000Z", "/product/1")));
        // Firing the alarm runs its PendingIntent, and the await polls until the notification
        // manager holds a notification.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        await(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Draw opens", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        // Delivering the tap's saved intent to the running activity as a new intent makes it load
        // the web URL with the entry's path after the hash.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(WEB + "&appversion=1.0#/product/1", web().getLastLoadedUrl());
    }

    @Test
    public void externalUrlOpensACustomTabWithTheToolbarColour() {
        launch();
        // navigate-to-external opens a custom tab rather than loading in the WebView, and the
        // toolbar colour extra carries the app's toolbar_color.
        post("{\"messageType\":\"navigate-to-external\",\"data\":{\"url\":\"https://shop.example/size-guide\"}}");
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://shop.example/size-guide"), tab.getData());
        assertEquals(ContextCompat.getColor(app, R.color.toolbar_color), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }

    /**
     * Builds a one-event calendar message with eventId sent as a string; the replies return the id
     * as a number, except after a successful delete.
     */
    private static String calendar(String action, long eventId) {
        return "{\"messageType\":\"calendar-event\",\"data\":{\"events\":[{\"eventAction\":\"" + action + "\",\"eventID\":\"" + eventId
                + "\",\"productID\":\"p1\",\"title\":\"Draw\",\"startDate\":\"2099-01-01T10:00:00.000Z\",\"endDate\":\"2099-01-01T11:00:00.000Z\"}]}}";
    }

    private JSONObject calendarAnswer() throws Exception {
        return answer().getJSONObject("data").getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void calendarEventsAreAddedEditedAndDeleted() throws Exception {
        // Both permissions are granted up front, so no permission prompt is shown.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        launch();
        post(calendar("add", 0));
        // An add sent with id 0 gets back the new row's id, which is 1 on the test calendar
        // provider.
        assertEquals("{\"success\":true,\"eventID\":1,\"productID\":\"p1\"}", calendarAnswer().toString());
        post(calendar("edit", 1));
        assertEquals("{\"success\":true,\"eventID\":1,\"productID\":\"p1\"}", calendarAnswer().toString());
        post(calendar("delete", 1));
        // A successful delete answers with an empty eventID.
        assertEquals("{\"success\":true,\"eventID\":\"\",\"productID\":\"p1\"}", calendarAnswer().toString());
        post(calendar("edit", 1));
        // Editing or deleting row 1 after it is gone fails with reason manual-deletion, and the
        // reply still echoes the id.
        assertEquals("{\"success\":false,\"reason\":\"manual-deletion\",\"eventID\":1,\"productID\":\"p1\"}", calendarAnswer().toString());
        post(calendar("delete", 1));
        assertEquals("{\"success\":false,\"reason\":\"manual-deletion\",\"eventID\":1,\"productID\":\"p1\"}", calendarAnswer().toString());

        // a device with no visible calendar
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new CalendarProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Every query returns an empty cursor with the requested columns, so no calendar
                // can be found.
                return new MatrixCursor(projection);
            }
        });
        post(calendar("add", 0));
        // With no calendar, add and edit fail without a reason field, unlike the manual-deletion
        // case.
        assertEquals("{\"success\":false,\"eventID\":0,\"productID\":\"p1\"}", calendarAnswer().toString());
        post(calendar("edit", 1));
        assertEquals("{\"success\":false,\"eventID\":1,\"productID\":\"p1\"}", calendarAnswer().toString());
    }

    @Test
    public void calendarPermissionIsAskedForAndADenialShowsTheSettingsSnackbar() throws Exception {
        WebActivity activity = launch();
        post(calendar("add", 0));
        // No permission was granted, so the add triggers a request; index 1 of the requested array
        // is WRITE_CALENDAR.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        // The denied result for request code 0 is passed to the activity directly, because
        // Robolectric does not answer the prompt.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.calendar_permission_text), text.getText().toString());
        // The snackbar's action opens this app's details page in system settings, addressed by a
        // package: URI.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:privirio.jdlaunch", settings.getDataString());
    }

    @Test
    public void shareSendsTheTitleAndUrl() {
        launch();
        // share maps title to EXTRA_TITLE and url to EXTRA_TEXT of a plain-text SEND intent, and
        // the first activity started is that SEND intent itself, with no chooser around it.
        post("{\"messageType\":\"share\",\"data\":{\"title\":\"Runner 90\",\"url\":\"https://launches.web-host.example/p/1\"}}");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Runner 90", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("https://launches.web-host.example/p/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hawkSignDecodesTheCredentialAndSignsTheRequest() throws Exception {
        // Cleared so that the credentials asserted below can only come from work done during this
        // test.
        RequestConfig.getInstance().setCredentials(null);
        launch();
        // Waits until the launch's background work has saved a time-stamp difference, then
        // overwrites it with 60000 ms so the expected ts is one minute behind the local clock.
        await(() -> app.getSharedPreferences("jdlaunch", 0).contains("timeStampDiff"));
        DataStore.saveTimeStampDiff(app, 60_000);
        String url = "https://uat.api-host.example/stores/size/products?page=2";
        post("{\"messageType\":\"hawk-sign\",\"data\":{\"apiKey\":\"size-0d41c7\",\"method\":\"get\",\"url\":\"" + url + "\",\"payloadHash\":\"h4sh\"}}");

        Credentials credentials = RequestConfig.getInstance().getCredentials();
        // Posting with apiKey size-0d41c7 switches RequestConfig to that key.
        assertEquals("size-0d41c7", RequestConfig.getInstance().getApiKey());
        assertEquals("hawk-sign", answer().getString("messageType"));
        String header = answer().getJSONObject("data").getString("header");
        Matcher hawk = Pattern.compile("Hawk id=\"(.+)\", ts=\"(\\d+)\", nonce=\"(.+)\", hash=\"h4sh\", mac=\"(.+)\"").matcher(header);
        assertTrue(header, hawk.matches());
        assertEquals(credentials.getUsername(), hawk.group(1));
        // ts is compared with a two-second tolerance because some seconds may pass between signing
        // and checking.
        assertEquals((System.currentTimeMillis() - 60_000) / 1000d, Long.parseLong(hawk.group(2)), 2);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(credentials.getPassword().getBytes("UTF-8"), "HmacSHA256"));
        // Rebuilt with GET upper-cased, the path with its query, the lower-cased host and port 443
        // from the https default; an equal MAC shows the app normalized the request in the same
        // way.
        String normalized = "hawk.1.header\n" + hawk.group(2) + "\n" + hawk.group(3) + "\nGET\n/stores/size/products?page=2\nuat.api-host.example\n443\nh4sh\n\n";
        assertEquals(Base64.encodeToString(mac.doFinal(normalized.getBytes("UTF-8")), Base64.NO_WRAP), hawk.group(4));
    }

    @Test
    public void credentialForAnotherAppVersionIsNotDecoded() {
        RequestConfig.getInstance().setCredentials(null);
        launch();
        // A TimeStamp for app version 2.0 records its stamp but leaves RequestConfig without
        // credentials.
        new TimeStamp(app, "size-0d41c7", "2.0", 1).recordTimeStamp();
        assertNull(RequestConfig.getInstance().getCredentials());
    }

    @Test
    public void loginIdentifiesTheContactAndLogoutResetsIt() {
        launch();
        post("{\"messageType\":\"login\",\"data\":{\"userID\":\"user-42\"}}");
        // login sets the Airship contact's named user to userID, and logout clears it back to
        // null.
        assertEquals("user-42", UAirship.shared().getContact().getNamedUserId());
        post("{\"messageType\":\"logout\"}");
        assertNull(UAirship.shared().getContact().getNamedUserId());
    }

    @Test
    public void appsFlyerEventIsLogged() {
        launch();
        post("{\"messageType\":\"appsflyer-event\",\"data\":{\"eventName\":\"af_content_view\",\"eventValues\":{\"product\":\"123\"}}}");
        // The first line logged under the AppsFlyer tag shows the event name and its values as
        // AppsFlyerTrackingUtil passed them.
        assertEquals("logEvent af_content_view {\"product\":\"123\"}", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
    }

    @Test
    public void reviewRequestAsksThePlayStore() throws Exception {
        launch();
        post("{\"messageType\":\"request-review\"}");
        // The review request reaches a started service only after background work, so the test
        // waits for that service before checking its action and package.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent review = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", review.getAction());
        assertEquals("com.android.vending", review.getPackage());
    }

    @Test
    public void shareImageSharesTheDownloadedPng() throws Exception {
        launch();
        // The image URL is fetched from the test server, and the share starts only after the
        // download, hence the await.
        post("{\"messageType\":\"share-image\",\"data\":{\"title\":\"Look\",\"image\":\"https://api-host.example/images/launch.png\"}}");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG is shared through the app's FileProvider authority, not as a raw file path.
        assertEquals("privirio.jdlaunch.fileprovider", image.getAuthority());
        assertTrue(image.getPath().endsWith(".png"));
        File png = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), image.getLastPathSegment());
        // 0x89 is the first byte of the PNG signature, so the saved file holds the downloaded
        // image.
        assertEquals((byte) 0x89, Files.readAllBytes(png.toPath())[0]);
    }

    @Test
    public void messageCenterOpensTheMessages() {
        launch();
        post("{\"messageType\":\"message-center\"}");
        assertEquals(MessagesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
