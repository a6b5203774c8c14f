package privirio.jdlaunch.utils;

import android.content.res.Resources;

import privirio.jdlaunch.R;

/**
 * Builds the web app's URL for a path and query.
 */
public class MosaicURL {

    public static String buildUrl(Resources resources, String path, String query, String versionName) {
        String url = resources.getString(R.string.full_url_live) + "?channel=android-app-phone&appversion=" + versionName;
        if (query != null) {
            url += "&" + query;
        }
        return url + "#" + path;
    }
}
