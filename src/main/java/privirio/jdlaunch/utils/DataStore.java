/*
 * Wraps one private SharedPreferences file with a typed setter and getter per key. Every write
 * uses apply, so the in-memory value changes at once and the disk write happens in the background.
 * Each getter supplies its own default when the key was never written, and those defaults decide
 * first-run behaviour.
 */
package privirio.jdlaunch.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import privirio.jdlaunch.model.Product;

/**
 * Keeps the values the app saves between runs in its shared preferences.
 */
public class DataStore {
    /**
     * The tests also open this file name directly to check for timeStampDiff.
     */
    private static final String PREFERENCES_NAME = "jdlaunch";
    private static final String DARK_MODE_ENABLED = "darkModeEnabled";
    private static final String FIRST_RUN = "firstRun";
    private static final String INITIAL_URL = "initialUrl";
    private static final String WIDGET_ENABLED = "widgetEnabled";
    private static final String USER_GENDER = "userGender";
    private static final String NOTIFICATIONS = "notifications";
    private static final String TIME_STAMP_DIFF = "timeStampDiff";
    private static final String LARGE_WIDGET = "largeWidget";
    private static final String LAUNCH_PRODUCT = "launchProduct";
    private static final String PRODUCT_DEEP_LINK = "productDeepLink";
    private static final String FIRST_CONFIG = "firstConfig";

    /**
     * Looks the file up on each call; Android returns the same instance for the same name, so
     * repeated lookups are cheap.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveIsDarkModeEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(DARK_MODE_ENABLED, enabled).apply();
    }

    public static boolean isDarkModeEnabled(Context context) {
        return preferences(context).getBoolean(DARK_MODE_ENABLED, false);
    }

    public static void saveIsFirstRun(Context context, boolean firstRun) {
        preferences(context).edit().putBoolean(FIRST_RUN, firstRun).apply();
    }

    public static boolean isFirstRun(Context context) {
        // Defaults to true, so a fresh install counts as a first run until saveIsFirstRun(false)
        // is called.
        return preferences(context).getBoolean(FIRST_RUN, true);
    }

    public static void saveInitialUrl(Context context, String url) {
        preferences(context).edit().putString(INITIAL_URL, url).apply();
    }

    public static String getInitialUrl(Context context) {
        // Null until a URL has been saved.
        return preferences(context).getString(INITIAL_URL, null);
    }

    public static void saveIsWidgetEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(WIDGET_ENABLED, enabled).apply();
    }

    public static boolean isWidgetEnabled(Context context) {
        return preferences(context).getBoolean(WIDGET_ENABLED, false);
    }

    public static void saveUserGender(Context context, String gender) {
        preferences(context).edit().putString(USER_GENDER, gender).apply();
    }

    public static String getUserGender(Context context) {
        // Returns an empty string, not null, when no gender was saved.
        return preferences(context).getString(USER_GENDER, "");
    }

    /**
     * A null object removes the key instead of storing the text null, so the getter then returns
     * null.
     */
    public static void saveNotificationsInPreferences(Context context, JSONObject notifications) {
        if (notifications == null) {
            preferences(context).edit().remove(NOTIFICATIONS).apply();
        } else {
            preferences(context).edit().putString(NOTIFICATIONS, notifications.toString()).apply();
        }
    }

    /**
     * Returns null both when nothing is saved and when the stored text no longer parses; in the
     * second case it logs first.
     */
    public static JSONObject getSavedNotifications(Context context) {
        String notifications = preferences(context).getString(NOTIFICATIONS, null);
        if (notifications == null) {
            return null;
        }
        try {
            return new JSONObject(notifications);
        } catch (JSONException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * JSBridgeMessage subtracts this from TrueTime's current time to get the signing timestamp; a
     * saved 60000 puts ts one minute behind the device clock.
     */
    public static void saveTimeStampDiff(Context context, long difference) {
        preferences(context).edit().putLong(TIME_STAMP_DIFF, difference).apply();
    }

    public static long getTimeStampDiff(Context context) {
        // Zero when unset, so signing then uses the TrueTime value unchanged.
        return preferences(context).getLong(TIME_STAMP_DIFF, 0);
    }

    public static void saveIsLargeWidget(Context context, boolean largeWidget) {
        preferences(context).edit().putBoolean(LARGE_WIDGET, largeWidget).apply();
    }

    public static boolean isLargeWidget(Context context) {
        // False when unset, so isLargeWidget reports false until LaunchWidgetLarge is enabled.
        return preferences(context).getBoolean(LARGE_WIDGET, false);
    }

    public static void saveLaunchProduct(Context context, Product product) {
        // Stored as JSON text produced by a new Gson instance on each call.
        preferences(context).edit().putString(LAUNCH_PRODUCT, new Gson().toJson(product)).apply();
    }

    public static void saveProductDeepLink(Context context, String deepLink) {
        preferences(context).edit().putString(PRODUCT_DEEP_LINK, deepLink).apply();
    }

    public static String getProductDeepLink(Context context) {
        return preferences(context).getString(PRODUCT_DEEP_LINK, "");
    }

    public static void saveIsFirstConfig(Context context, boolean firstConfig) {
        preferences(context).edit().putBoolean(FIRST_CONFIG, firstConfig).apply();
    }

    public static boolean isFirstConfig(Context context) {
        // Defaults to true, like FIRST_RUN, until it is saved as false.
        return preferences(context).getBoolean(FIRST_CONFIG, true);
    }
}
