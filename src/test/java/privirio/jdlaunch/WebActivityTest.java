/*
 * Drives WebActivity through its entry routes and checks the URL its WebView loads for each: a
 * plain launch, a deep-link URI, a notification's path extra and product links, plus the back key.
 * Each test starts the activity through the base class's launch and reads the loaded URL from
 * web(). Later intents go through controller.newIntent to the activity that is already running.
 * The first test also reaches the private calculateTimeStampDiff by reflection.
 */
package privirio.jdlaunch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.utils.DataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WebActivityTest extends AppTest {

    @Test
    public void launchLoadsTheWebAppAndSavesTheServerClockDifference() throws Exception {
        // Long.MIN_VALUE marks the difference as not yet saved, so the await below can tell when
        // the activity has stored a real value.
        DataStore.saveTimeStampDiff(app, Long.MIN_VALUE);
        WebActivity activity = launch();

        String url = WEB + "&appversion=1.0#";
        assertEquals(url, web().getLastLoadedUrl());
        assertEquals(url, DataStore.getInitialUrl(app));
        assertFalse(DataStore.isFirstRun(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        await(() -> DataStore.getTimeStampDiff(app) != Long.MIN_VALUE);
        // The saved difference must be under 5000 in absolute value, so the server time read back
        // is close to the local clock.
        assertTrue(Math.abs(DataStore.getTimeStampDiff(app)) < 5000);
        // a server time that can't be read leaves the saved difference
        DataStore.saveTimeStampDiff(app, 42);
        Method timeStampDiff = WebActivity.class.getDeclaredMethod("calculateTimeStampDiff", String.class);
        timeStampDiff.setAccessible(true);
        timeStampDiff.invoke(activity, "");
        assertEquals(42, DataStore.getTimeStampDiff(app));

        WebView webView = activity.findViewById(R.id.web_view);
        web().getWebViewClient().onPageFinished(webView, url);
        // Advances the main looper three seconds so the reveal after onPageFinished has run: the
        // WebView is visible and the loader has faded to alpha 0.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0f, activity.findViewById(R.id.loader).getAlpha(), 0f);
    }

    @Test
    public void deepLinkPathAndQueryBecomeTheUrl() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jdlaunch://open/launches/2026?colour=red")));
        // The link's path goes after the '#' and its query joins the URL's query, so
        // /launches/2026?colour=red gives &colour=red#/launches/2026.
        assertEquals(WEB + "&appversion=1.0&colour=red#/launches/2026", web().getLastLoadedUrl());

        // A later "test" or "aief" link falls back to the first run's URL
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jdlaunch://open/test/page")));
        assertEquals(WEB + "&appversion=1.0&colour=red#/launches/2026", web().getLastLoadedUrl());
    }

    @Test
    public void notificationPathBecomesTheUrl() {
        launch(new Intent(Intent.ACTION_VIEW).putExtra("path", "/product/12"));
        assertEquals(WEB + "&appversion=1.0#/product/12", web().getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("path", "/drops"));
        // The new path replaces the URL's fragment in the same running activity.
        assertEquals(WEB + "&appversion=1.0#/drops", web().getLastLoadedUrl());
    }

    @Test
    public void airshipDeepLinkOpensTheProduct() {
        launch();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jdlaunch://deeplink/product/555")));
        // Product links carry appversion=2, where the launcher, deep-link and notification routes
        // above carry 1.0.
        assertEquals(WEB + "&appversion=2#/product/555", web().getLastLoadedUrl());
    }

    @Test
    public void oneLinkOpensTheProduct() {
        launch(new Intent("deeplink_onelink").putExtra("productString", "777"));
        assertEquals(WEB + "&appversion=2#/product/777", web().getLastLoadedUrl());

        controller.newIntent(new Intent("deeplink_onelink").putExtra("productString", "778"));
        assertEquals(WEB + "&appversion=2#/product/778", web().getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        WebActivity activity = launch();
        // setCanGoBack sets what the WebView reports, so the first back press goes back once in
        // its history and the activity leaves only once there is no history.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
