package privirio.jdlaunch.utils;

import org.json.JSONObject;

/**
 * Callback notified when a JSON resource has been loaded.
 */
public interface ResourceListener {
    /**
     * Receives the JSON object that was loaded most recently.
     */
    void resourceLoaded(JSONObject lastLoadedObject);
}
