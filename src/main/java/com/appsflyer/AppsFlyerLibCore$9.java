/*
 * A deep link callback that merges reported parameters into a held map and persists them, or
 * reports an error. On success, every reported entry is copied into that map, the map is saved as
 * JSON through the weakly held context, and then passed to AppsFlyerLibCore.access$6500. On
 * failure, and only when AppsFlyerLibCore.г is set, the map is saved unmerged and the error
 * message goes to its onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a {
    /**
     * The map passed to the constructor is stored as given and merged into in place.
     */
    private Map<String, String> deeplinkParams;
    private WeakReference<Context> contextRef;

    AppsFlyerLibCore$9(Map<String, String> deeplinkParams, WeakReference<Context> contextRef) {
        this.deeplinkParams = deeplinkParams;
        this.contextRef = contextRef;
    }

    // Merges the reported parameters into the deep link parameters and stores them.
    @Override
    public final void ɩ(Map<String, String> reportParams) {
        Iterator<String> keyIterator = reportParams.keySet().iterator();

        while(keyIterator.hasNext()) {
            String k = keyIterator.next();
            // Reported values replace existing ones under the same key: an existing "x"→"a" plus a
            // reported "x"→"b" leaves "b".
            this.deeplinkParams.put(k, reportParams.get(k));
        }

        sendDeeplinkAttribution(this.deeplinkParams);
        AppsFlyerLibCore.access$6500(this.deeplinkParams);
    }

    @Override
    public final void ı(String errMsg) {
        // With no listener set, nothing is saved and the error is dropped.
        if (AppsFlyerLibCore.г != null) {
            sendDeeplinkAttribution(this.deeplinkParams);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + errMsg);
            AppsFlyerLibCore.г.onAttributionFailure(errMsg);
        }

    }

    // Saves the parameters as JSON under "deeplinkAttribution" while the context is still alive.
    private void sendDeeplinkAttribution(Map<String, String> params) {
        if (this.contextRef.get() != null) {
            String params_str = (new JSONObject(params)).toString();
            AppsFlyerLibCore.access$7000(this.contextRef.get(), "deeplinkAttribution", params_str);
        }

    }
}
