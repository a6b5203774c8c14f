/*
 * Stand-in for the AppsFlyer SDK's conversion listener, with the callbacks that are called.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
