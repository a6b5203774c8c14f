/*
 * Base for the Robolectric tests. Before each test it starts the test API server and registers
 * calendar and Picasso content providers. Its helpers launch WebActivity, pass bridge messages to
 * the activity's JavaScript interface, and read back the script the activity last evaluated in the
 * WebView.
 */
package privirio.jdlaunch;

import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import privirio.jdlaunch.stubs.CalendarProvider;
import privirio.jdlaunch.stubs.MosaicApiServer;
import privirio.jdlaunch.ui.WebActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Android's and the page's part around the app, as the start does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The base URL that loaded pages are compared with; tests append the appversion and the hash
     * path.
     */
    protected static final String WEB = "https://launches.web-host.example/?channel=android-app-phone";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<WebActivity> controller;

    @Before
    public void startHost() throws Exception {
        // Serves files from the stubs/data directory and starts before any activity is launched.
        MosaicApiServer.start(new File("stubs/data"));
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class, "privirio.jdlaunch.com.squareup.picasso");
    }

    protected WebActivity launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible, so the WebView
        // exists once this returns.
        controller = Robolectric.buildActivity(WebActivity.class, intent.setClass(app, WebActivity.class)).setup();
        return controller.get();
    }

    protected WebActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected ShadowWebView web() {
        return shadowOf((WebView) controller.get().findViewById(R.id.web_view));
    }

    /**
     * Calls the interface registered as Android directly, then idles the main looper so that any
     * work it posted has run before the assertions.
     */
    protected void post(String message) {
        ((WebActivity.WebAppInterface) web().getJavascriptInterface("Android")).postMessage(message);
        ShadowLooper.idleMainLooper();
    }

    /** What the app last posted back to the page's mosaicBridge. */
    protected JSONObject answer() throws Exception {
        String script = web().getLastEvaluatedJavascript();
        // Strips the call prefix and the two closing characters, leaving the JSON argument of the
        // last evaluated script.
        return new JSONObject(script.substring("mosaicBridge.postMessage(".length(), script.length() - 2));
    }

    /** Waits for the app's background work, running the main thread meanwhile. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times, 25 ms apart, which is about ten seconds, and idles the main
        // looper between polls so posted callbacks can run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
