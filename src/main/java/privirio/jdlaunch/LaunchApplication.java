/*
 * Runs once per process: Airship takes off first, then AppsFlyer is initialised with a conversion
 * listener before start is called. The listener turns an app-open attribution into a
 * deeplink_onelink intent for WebActivity.
 */
package privirio.jdlaunch;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.urbanairship.Autopilot;

import java.util.Map;

import privirio.jdlaunch.ui.WebActivity;

/**
 * Takes Airship off through the manifest's autopilot and starts AppsFlyer, whose app-open
 * attribution opens the product of a deep link.
 */
public class LaunchApplication extends Application {

    private static final String APPSFLYER_DEV_KEY = "jdlaunch-dev-key";

    @Override
    public void onCreate() {
        super.onCreate();

        Autopilot.automaticTakeOff(this);

        AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.setAction("deeplink_onelink");
                // Map.get gives null when the attribution has no deep_link_value, so the extra is
                // then null.
                intent.putExtra("productString", attribution.get("deep_link_value"));
                // The intent is started from the application, not from an activity, so Android
                // requires a new-task flag to start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.d("AppsFlyer", "Attribution failure: " + error);
            }
        }, this);
        AppsFlyerLib.getInstance().start(this);
    }
}
