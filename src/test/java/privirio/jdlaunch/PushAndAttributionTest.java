/*
 * Checks two ways outside events reach WebActivity. One is Airship pushes, whose notification tap
 * either follows a deep link or opens the launcher activity. The other is AppsFlyer deep-link
 * attribution, which is stored and, when it carries a value, turns into a deeplink_onelink intent.
 */
package privirio.jdlaunch;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import privirio.jdlaunch.ui.WebActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndAttributionTest extends AppTest {

    /**
     * Delivers a push through Airship's push manager with an alert and an actions JSON, and
     * returns the newest posted notification.
     */
    private Notification push(String actions) {
        Bundle extras = new Bundle();
        extras.putString("alert", "The draw is open");
        extras.putString("actions", actions);
        UAirship.shared().getPushManager().deliverPush(extras);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    @Test
    public void pushWithADeepLinkIsShownWithTheAppIconAndOpensTheProduct() throws Exception {
        launch();
        // The actions carry a deep link to product 42, which the tap should open.
        Notification notification = push("{\"^d\":\"jdlaunch://deeplink/product/42\"}");
        assertEquals("The draw is open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());

        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent deepLink = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("jdlaunch://deeplink/product/42"), deepLink.getData());
        // Exactly one activity is started by the tap.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Passed to the running activity, the deep link becomes the hash path /product/42 of the
        // web URL.
        controller.newIntent(deepLink);
        assertEquals(WEB + "&appversion=2#/product/42", web().getLastLoadedUrl());
    }

    @Test
    public void pushWithoutADeepLinkOpensTheApp() throws Exception {
        // The app is not launched here; the actions hold no deep link, so the tap starts
        // WebActivity with ACTION_MAIN as the launcher would.
        push("{\"^+t\":\"draws\"}").contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(WebActivity.class.getName(), launch.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void attributedDeepLinkIsStoredAndOpensTheProduct() throws Exception {
        // A VIEW intent carrying deep_link_value=9 makes AppsFlyer store the attribution in its
        // own preferences file.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jdlaunch://open/launches?deep_link_value=9")));
        JSONObject stored = new JSONObject(app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("deeplinkAttribution", null));
        assertEquals("jdlaunch://open/launches?deep_link_value=9", stored.getString("link"));
        assertEquals("9", stored.getString("deep_link_value"));

        // LaunchApplication's listener starts a deeplink_onelink intent for value 9, and passing
        // that intent on loads #/product/9.
        Intent product = shadowOf(app).getNextStartedActivity();
        assertEquals("deeplink_onelink", product.getAction());
        controller.newIntent(product);
        assertEquals(WEB + "&appversion=2#/product/9", web().getLastLoadedUrl());
    }

    @Test
    public void deepLinkWithoutParametersStoresItAndReportsTheFailure() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jdlaunch://open/launches")));
        JSONObject stored = new JSONObject(app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("deeplinkAttribution", null));
        assertEquals("jdlaunch://open/launches", stored.getString("link"));
        // Without query parameters only the link is stored, one key in all.
        assertEquals(1, stored.length());
        // The failure is logged and no activity starts, so no product is opened.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("Calling onAttributionFailure with:\nNo parameters"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
