/*
 * Stand-in for the AppsFlyer SDK, an attribution service that is not rebuilt here: init keeps the
 * conversion listener, start watches for deep-link opens, logEvent logs the event.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        AppsFlyerLibCore.г = conversionListener;
        return this;
    }

    public void start(Context context) {
        AppsFlyerLibCore.watchDeepLinks((Application) context.getApplicationContext());
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        AFLogger.afDebugLog("logEvent " + eventName + " " + new JSONObject(eventValues));
    }
}
