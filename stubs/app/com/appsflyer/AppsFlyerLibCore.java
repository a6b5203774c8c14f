/*
 * Stand-in for the AppsFlyer SDK's core, an attribution service that is not rebuilt here. When an
 * activity is opened by a VIEW intent with data, the link goes to the link-resolving stand-in with an
 * AppsFlyerLibCore$9 callback. It has one anonymous class, so none of its own is named $9.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLibCore {
    static AppsFlyerConversionListener г;

    static void access$6500(Map<String, String> attribution) {
        if (г != null) {
            г.onAppOpenAttribution(attribution);
        }
    }

    static void access$7000(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void watchDeepLinks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Intent intent = activity.getIntent();
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                    Map<String, String> deepLinkParams = new HashMap<>();
                    deepLinkParams.put("link", intent.getData().toString());
                    aa.resolve(intent.getData(), new AppsFlyerLibCore$9(deepLinkParams, new WeakReference<>(activity.getApplicationContext())));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
