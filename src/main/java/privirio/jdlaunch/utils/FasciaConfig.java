/*
 * Reads the raw fascia JSON resource when setProperties is called and keeps its keys and
 * credential strings in one process-wide instance. Before that call the getters return null and
 * getCredentials finds nothing.
 */
package privirio.jdlaunch.utils;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import privirio.jdlaunch.R;

/**
 * Holds the fascia's settings: the API keys of the size and widget requests and the stored
 * credential strings, by API key, that TimeStamp decodes.
 */
public class FasciaConfig {
    private static FasciaConfig instance;

    private String sizeApiKey;
    private String widgetApiKey;
    /**
     * Starts empty so that getCredentials returns null instead of throwing before setProperties
     * has run or after it has failed.
     */
    private JSONObject credentials = new JSONObject();
    private String defaultCredentials;

    public static FasciaConfig getInstance() {
        if (instance == null)
            instance = new FasciaConfig();
        return instance;
    }

    public void setProperties(Activity activity) {
        try (InputStream in = activity.getResources().openRawResource(R.raw.fascia)) {
            // The \\A delimiter makes Scanner return the whole stream as a single token, which is
            // the full file text.
            JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            sizeApiKey = config.getString("sizeApiKey");
            widgetApiKey = config.getString("widgetApiKey");
            credentials = config.getJSONObject("credentials");
            defaultCredentials = config.getString("default");
        } catch (IOException | JSONException e) {
            Logger.logException(e);
        }
    }

    public String getSizeApiKey() {
        return sizeApiKey;
    }

    public String getWidgetApiKey() {
        return widgetApiKey;
    }

    public String getCredentials(String apiKey) {
        return credentials.optString(apiKey, null);
    }

    public String getDefault() {
        return defaultCredentials;
    }

    /**
     * True when the given key differs from RequestConfig's current key; apiKey must not be null.
     */
    public boolean apiKeyChange(String apiKey) {
        return !apiKey.equals(RequestConfig.getInstance().getApiKey());
    }
}
