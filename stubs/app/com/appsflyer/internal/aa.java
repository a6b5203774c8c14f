/*
 * Stand-in for the AppsFlyer server that resolves a deep link: it reports the link's query
 * parameters, or a failure when the link carries none.
 */
package com.appsflyer.internal;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class aa {
    public interface a {
        void ɩ(Map<String, String> reportParams);

        void ı(String errMsg);
    }

    public static void resolve(Uri link, a callback) {
        Map<String, String> reportParams = new HashMap<>();
        for (String name : link.getQueryParameterNames()) {
            reportParams.put(name, link.getQueryParameter(name));
        }
        if (reportParams.isEmpty()) {
            callback.ı("No parameters in " + link);
        } else {
            callback.ɩ(reportParams);
        }
    }
}
