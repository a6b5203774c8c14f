/*
 * Copies a page event's optional eventValues object into a map and logs it with AppsFlyer under
 * the required eventName.
 */
package privirio.jdlaunch.utils;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Logs the web page's events with AppsFlyer.
 */
public class AppsFlyerTrackingUtil {
    private static AppsFlyerTrackingUtil instance;

    /**
     * Creates the single instance on the first call and returns it on every later one.
     */
    public static AppsFlyerTrackingUtil getInstance() {
        if (instance == null)
            instance = new AppsFlyerTrackingUtil();
        return instance;
    }

    public void trackMosaicEvent(Context context, JSONObject data) {
        try {
            Map<String, Object> eventValues = new HashMap<>();
            // optJSONObject gives null when eventValues is absent or is not an object, and the
            // event is then logged with an empty map.
            JSONObject values = data.optJSONObject("eventValues");
            if (values != null) {
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    eventValues.put(key, values.get(key));
                }
            }
            // getString throws when eventName is missing, so nothing is sent and the exception
            // only reaches the log.
            AppsFlyerLib.getInstance().logEvent(context, data.getString("eventName"), eventValues);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }
}
