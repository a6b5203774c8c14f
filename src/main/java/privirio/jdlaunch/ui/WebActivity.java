/*
 * Hosts the app's web content in a WebView and acts as the native end of a JSON message bridge.
 * Page script calls Android.postMessage with a messageType and optional data; the activity runs
 * the matching native action (alarms, calendar events, sharing, signed requests, reviews, Airship
 * contact changes) and answers through the page's mosaicBridge.postMessage. onCreate and
 * onNewIntent pick what to load from the launching intent's action, data or extras, otherwise
 * building a URL with MosaicURL. When launched to configure a home-screen widget, the activity
 * asks for a gender and fetches widget products on a HandlerThread. It then picks one product at
 * random, broadcasts it to the large or small widget provider and finishes with RESULT_OK. At
 * startup it also fetches a server timestamp and stores the difference from local TrueTime in
 * DataStore.
 */
package privirio.jdlaunch.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.instacart.library.truetime.TrueTime;
import com.squareup.picasso.Picasso;
import com.urbanairship.UAirship;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import privirio.jdlaunch.LaunchWidgetLarge;
import privirio.jdlaunch.LaunchWidgetSmall;
import privirio.jdlaunch.R;
import privirio.jdlaunch.model.CalendarEntry;
import privirio.jdlaunch.model.Notification;
import privirio.jdlaunch.model.Product;
import privirio.jdlaunch.notification.AlarmReceiver;
import privirio.jdlaunch.ui.messages.MessagesActivity;
import privirio.jdlaunch.ui.widget.WidgetAlarmUtil;
import privirio.jdlaunch.utils.AppsFlyerTrackingUtil;
import privirio.jdlaunch.utils.DataStore;
import privirio.jdlaunch.utils.FasciaConfig;
import privirio.jdlaunch.utils.JSBridgeMessage;
import privirio.jdlaunch.utils.Logger;
import privirio.jdlaunch.utils.MosaicURL;
import privirio.jdlaunch.utils.RequestConfig;
import privirio.jdlaunch.utils.ResourceListener;
import privirio.jdlaunch.utils.TimeStamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResourceListener so that JSBridgeMessage can return the results of signed requests
 * started in createHeader, which resourceLoaded forwards to the page.
 */
public class WebActivity extends AppCompatActivity implements ResourceListener {

    /**
     * Receives the page; its settings, client and JavaScript interface are all set in onCreate
     * before any URL is loaded.
     */
    private WebView webview;
    /**
     * Splash view that fades out on the first finished page load.
     */
    private RelativeLayout loader;
    /**
     * Looked up in onCreate and used by setAlarm and cancelAllNotifications, so bridge messages
     * must arrive after onCreate has run.
     */
    private AlarmManager alarmMgr;
    /**
     * Set to true when the first fade starts and back to false when the loader fade ends; with
     * firstLoad it keeps the fade from running again on later page loads.
     */
    private boolean loaderShowing = false;
    /**
     * True only between an ACTION_APPWIDGET_CONFIGURE launch and the point where a widget result
     * is set; the widget product paths check it to decide whether to return RESULT_OK and finish.
     */
    private boolean isConfiguringWidget;
    /**
     * Carries EXTRA_APPWIDGET_ID back to the launcher; it is created only in the configure branch
     * of onCreate, so it is null on other launches.
     */
    private Intent widgetResultIntent;

    //Resource request variables
    private String versionName;
    /**
     * Filled by getInfo together with versionName; both are passed to TimeStamp when createHeader
     * records a timestamp.
     */
    private int versionCode;

    /**
     * Kept so that showPermissionSnackbar can dismiss a snackbar that is still showing before it
     * builds a new one.
     */
    private Snackbar snackbar = null;

    // Boolean to check if the loader should be shown
    private boolean firstLoad = true;

    /**
     * Written on the timestamp HandlerThread just before the connection opens and read by
     * calculateTimeStampDiff on the same thread.
     */
    private long localTimeStampMillis;
    /**
     * Base of the timestamp request; the size API key from FasciaConfig is appended as the api_key
     * value, and the JSON reply is expected to hold a timeStamp field.
     */
    private static final String SIZE_ENDPOINT_RETURNOK = "https://uat.api-host.example/stores/size/justreturnok?api_key=";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 0;
    /**
     * Filled in onCreate with READ_CALENDAR first and WRITE_CALENDAR second, so grantResults[0] in
     * the permission callback refers to READ_CALENDAR.
     */
    private String[] CALENDAR_PERMISSIONS = new String[2];
    /**
     * Set from the calendar-event message before the permission check, so the entries survive
     * until the asynchronous permission result calls processCalendarEntries.
     */
    private List<CalendarEntry> entries;
    /**
     * Reassigned from DataStore.isLargeWidget before each widget broadcast, choosing which
     * provider's widget ids receive the update.
     */
    private Class widgetClass;

    /**
     * Values of messageType that postMessage dispatches on; notification-subscribe and
     * calendar-event are also used as the messageType of the replies sent back to the page.
     */
    private static final String NOTIFICATION_SUBSCRIBE = "notification-subscribe";
    private static final String EXTERNAL_URL = "navigate-to-external";
    private static final String ADD_TO_CALENDAR = "calendar-event";
    private static final String SHARE_INTENT = "share";
    private static final String SIGN_IN = "hawk-sign";
    private static final String LOGIN = "login";
    private static final String LOGOUT = "logout";
    private static final String APPSFLYER_EVENT = "appsflyer-event";
    private static final String REQUEST_REVIEW = "request-review";
    private static final String SHARE_IMAGE = "share-image";
    private static final String MESSAGE_CENTER = "message-center";

    private void forceCrash() {
        ((Integer)null).byteValue();
    }

    /**
     * Broadcasts the new light or dark state to the placed widgets and stores it in DataStore. The
     * whole uiMode must equal night-yes combined with the normal type, so dark mode with any other
     * UI type counts as light.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.uiMode) {
            // Night mode with the normal UI mode type
            case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                switchWidgetToDarkMode(true);
                DataStore.saveIsDarkModeEnabled(getApplicationContext(), true);
                break;

            default:
                switchWidgetToDarkMode(false);
                DataStore.saveIsDarkModeEnabled(getApplicationContext(), false);
                break;
        }
    }

    /**
     * Uses the same exact uiMode comparison as onConfigurationChanged, so both give the same
     * answer for a given configuration.
     */
    private boolean isDarkTheme(Activity activity) {
        return activity.getResources().getConfiguration().uiMode
                == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL);
    }

    /**
     * Sets up the WebView and its bridge, then branches on the intent action: widget update,
     * widget configuration, onelink deep link, or a normal launch that builds and loads a URL.
     * Only the normal launch fetches the remote timestamp and, when widgets are enabled, widget
     * products.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the current theme at launch, since onConfigurationChanged only fires on a later
        // change.
        DataStore.saveIsDarkModeEnabled(getApplicationContext(), isDarkTheme(this));

        // Filled here, before any bridge message can trigger a permission request.
        CALENDAR_PERMISSIONS[0] = Manifest.permission.READ_CALENDAR;
        CALENDAR_PERMISSIONS[1] = Manifest.permission.WRITE_CALENDAR;

        //Lock phones to portrait
        if (!getResources().getBoolean(R.bool.istablet)) {
            // Tablets keep free rotation; phones are held in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        setContentView(R.layout.activity_web);


        // Loads the API keys before anything reads them: the timestamp request, the widget request
        // and createHeader use FasciaConfig values.
        FasciaConfig.getInstance().setProperties(this);

        // Must run before the URL is built, since MosaicURL.buildUrl receives versionName.
        getInfo();

        webview = findViewById(R.id.web_view);
        loader = findViewById(R.id.loader);

        // Turns on user notifications for Airship push on every launch.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        Log.d("Urban Airship", "Airship ID: " + UAirship.shared().getChannel().getId());

        //Set WebViewClient to listen to the webview's state
        webview.setWebViewClient(new WebViewClient() {


            // Runs after every page load; the view is made visible each time, but the cross-fade
            // happens only once.
            @Override
            public void onPageFinished(WebView view, String url) {


                // Make the WebView visible once the page has finished loading
                webview.setVisibility(View.VISIBLE);

                // Initial loading animation
                if (firstLoad && !loaderShowing) {
                    // Show main webview (fade in) and remove the loader screen(fade out).
                    webview.setAlpha(0f);
                    // Fades the WebView in over three seconds while the loader below fades out
                    // over the same time.
                    webview.animate()
                            .alpha(1f)
                            .setDuration(3000)
                            .setListener(null);

                    // Its end listener clears loaderShowing once the loader is fully transparent.
                    loader.animate()
                            .alpha(0f)
                            .setDuration(3000)
                            .setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Runs on the UI thread when the loader fade finishes.
                                    loaderShowing = false;
                                }
                            });

                    // Make first load false
                    firstLoad = false;
                    // Marks the fade as running; with firstLoad already false, the if above will
                    // not start it again.
                    loaderShowing = true;
                }
            }

        });

        //Enable JS
        webview.getSettings().setJavaScriptEnabled(true);

        // Exposes WebAppInterface to page script as the global Android object, so pages call
        // Android.postMessage with a JSON string.
        webview.setFocusableInTouchMode(true);
        // The interface is added before any loadUrl call, so it is present from the first page.
        webview.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Sets LOAD_DEFAULT here; a normal launch may switch the mode to LOAD_CACHE_ELSE_NETWORK
        // after the connectivity check.
        enableHTML5AppCache();

        // Enable remote debugging with Google Chrome
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Remote debugging of web content is switched on only when the app carries the
            // debuggable flag.
            if((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
                WebView.setWebContentsDebuggingEnabled(true);
        }

        // The path defaults to an empty string and the query to null when the intent supplies
        // neither.
        Intent intent = getIntent();
        Uri data = intent.getData();
        String path = "";
        String queryParams = null;

        // Stored for setAlarm and cancelAllNotifications.
        alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        //Check for widget configuration
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // A widget tap opens the product page built by navigateToWidgetProduct.
            String deepLink = intent.getStringExtra("deepLink");
            navigateToWidgetProduct(deepLink);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            //Widget configuration action flag
            isConfiguringWidget = true;
            // Falls back to INVALID_APPWIDGET_ID when the id extra is missing and to 0 when the
            // intent has no extras at all.
            int widgetID = getIntent().getExtras() != null ? getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    : 0;

            widgetResultIntent = new Intent();
            widgetResultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            // Sets a cancelled result first so that leaving the flow early leaves the widget
            // unplaced; the product paths replace it with RESULT_OK.
            setResult(RESULT_CANCELED, widgetResultIntent);
            if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Without a valid widget id the configuration cannot finish properly, so the
                // activity closes.
                finish();
            }

            // The gender choice starts the widget product request.
            displayGenderDialog();

        } else if (intent.getAction().equals("deeplink_onelink")) {
            // A onelink launch carries the product identifier directly in the productString extra.
            String productString = intent.getStringExtra("productString");
            if (productString != null) {
                navigateToDeeplinkProduct(productString);
            }
        } else {

            //Get path passed in from deep link
            if(data != null) {
                // A deep-link URI supplies both the path and the raw query string for buildUrl.
                path = data.getPath();
                queryParams = data.getQuery();
            } else {

                //Check data passed in from intent bundle
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if(extras.containsKey("path")) {
                        // A path from extras replaces the history so that back does not return to
                        // an older page.
                        path = extras.getString("path");
                        webview.clearHistory();
                    }
                }

            }

            //Build url from current path
            String url = MosaicURL.buildUrl(getResources(), path, queryParams, versionName);
            Log.i("Alarm: ", url);

            //Load from cache when there is no network connection
            ConnectivityManager cm = (ConnectivityManager)this.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // With an active connection pages load normally; offline, cached content is preferred,
            // so a previously visited page can still show.
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
            {
                webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            else
            {
                webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            // The URL of the very first run is stored; on later runs a built URL whose lowercase
            // form contains "aief" or "test" is replaced by that stored first URL before loading.
            if(DataStore.isFirstRun(this)) {
                DataStore.saveInitialUrl(this, url);
                DataStore.saveIsFirstRun(this, false);
            }

            // Fall back to the initial url for aief or test urls
            if(url.toLowerCase().contains("aief") || url.toLowerCase().contains("test"))
                url = DataStore.getInitialUrl(this);

            //now load the url
            webview.loadUrl(url);

            // From Marshmallow the status bar gets dark icons for a light background; on Lollipop
            // it is painted black.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                getWindow().setStatusBarColor( Color.BLACK);
            }

            // Started after the page load is queued; it runs on its own HandlerThread and does not
            // block onCreate.
            requestRemoteTimeStamp();

            //request widget products
            if (DataStore.isWidgetEnabled(this)) {
                // Refreshes the widget's product on a normal launch when the user has widgets
                // enabled.
                requestWidgetProducts();
            }
        }
    }

    /**
     * Offers four localized labels; the chosen label is saved as shown and lowercased later in
     * requestWidgetProducts when it is put into the request.
     */
    private void displayGenderDialog() {
        final String[] genders = {getString(R.string.widget_gender_men), getString(R.string.widget_gender_women),
                getString(R.string.widget_gender_junior), getString(R.string.widget_gender_infant)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.widget_gender_dialog));
        builder.setItems(genders, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index of the tapped item selects the matching label from the same array.
                DataStore.saveUserGender(WebActivity.this, genders[which]);
                requestWidgetProducts();
            }
        });
        // Back and outside taps do not dismiss the dialog, so the configure flow waits for a
        // choice.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles a new intent delivered to the running activity. It covers onelink launches, Airship
     * deep links and notification extras carrying a path, but no widget actions. Intent data
     * outside the Airship scheme with no extras loads nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent from now on.
        setIntent(intent);
        String path = "";
        String queryParams = null;

        // Check for onelink action
        if (intent.getAction().equals("deeplink_onelink")) {
            String productString = intent.getStringExtra("productString");
            if (productString != null) {
                navigateToDeeplinkProduct(productString);
            }
        } else if (intent.getData()!= null || intent.getExtras() != null) {
            // Check for Urban Airship deep link intent
            if(intent.getData() != null && intent.getData().toString().contains(getResources().getString(R.string.urban_airship_deeplink_scheme))) {
                String productName = intent.getData().toString();
                // Keeps only the text after the last slash; a URI ending in /product/12345 yields
                // 12345.
                productName = productName.substring(productName.lastIndexOf("/") + 1);
                if (productName != null) {
                    navigateToDeeplinkProduct(productName);
                }
            } else if (intent.getExtras() != null) {
                // Check for regular notification intent
                if(intent.getExtras().containsKey("path")) {
                    //Check data passed in from intent bundle
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        if(extras.containsKey("path")) {
                            path = extras.getString("path");
                            webview.clearHistory();
                        }
                    }

                    // The query part is null here, so only the path from the extras shapes the
                    // URL.
                    String url = MosaicURL.buildUrl(getResources(), path, queryParams, versionName);
                    webview.loadUrl(url);
                    Log.i("Alarm: ", url);
                }
            }
        }
    }

    /**
     * Walks back through WebView history first; the activity closes only when no page is left to
     * go back to.
     */
    @Override
    public void onBackPressed() {
        // Check if there any history of urls to pop
        if(webview.canGoBack()) {
            webview.goBack();
        } else {
            // If there isn't pop activity
            super.onBackPressed();
        }
    }


    /**
     * Enable DOM storage, file access and default caching for the WebView.
     */
    private void enableHTML5AppCache() {
        // DOM storage lets the page keep local state; file access allows file URLs inside the
        // WebView.
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Setup a JavaScriptInterface so we can send messages from Javascript to Java.
     */
    public class WebAppInterface {
        /**
         * Context handed in at construction; the message handlers call methods of the outer
         * activity.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        public WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Entry point for page script. Android calls JavascriptInterface methods on a WebView
         * background thread, not the UI thread. The JSON must have a messageType; data is optional
         * and passed on as null when missing. A message without messageType or with an unknown
         * type does nothing, and malformed JSON is only logged.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                if (!jsonObject.isNull("messageType")) {
                    String messageType = jsonObject.getString("messageType");
                    JSONObject data = null;
                    if (!jsonObject.isNull("data")) {
                        data = jsonObject.getJSONObject("data");
                    }

                    switch (messageType) {
                        // setNotifications cancels the alarms saved by the previous message before
                        // saveData overwrites the stored copy, so this order must stay as it is.
                        case NOTIFICATION_SUBSCRIBE:
                            List<Notification> notifications = buildNotifications(data);
                            setNotifications(notifications);
                            saveData(data);
                            break;
                        case EXTERNAL_URL:
                            // A missing url yields null, which is passed on to the Custom Tab
                            // launch.
                            String url = getExternalUrl(data);
                            openExternalWebView(url);
                            break;
                        case ADD_TO_CALENDAR:
                            // Parsed entries go into the field first because the permission check
                            // may continue later in onRequestPermissionsResult.
                            entries = getCalendarEntries(data);
                            checkCalendarPermissions();
                            break;
                        case SHARE_INTENT:
                            shareProduct(data);
                            break;
                        case SIGN_IN:
                            // The hawk-sign message starts a signed request whose result reaches
                            // the page through resourceLoaded.
                            createHeader(data);
                            break;
                        case LOGIN:
                            handleLogin(data);
                            break;
                        case LOGOUT:
                            handleLogout();
                            break;
                        case APPSFLYER_EVENT:
                            // The data object is handed to AppsFlyerTrackingUtil unchanged.
                            AppsFlyerTrackingUtil.getInstance().trackMosaicEvent(getApplicationContext(), data);
                            break;
                        case REQUEST_REVIEW:
                            launchInAppReviews();
                            break;
                        case SHARE_IMAGE:
                            // A JSONException thrown from shareImage lands in the catch below.
                            shareImage(data);
                            break;
                        case MESSAGE_CENTER:
                            launchMessageCenter();
                            break;
                    }
                }

            } catch (JSONException e) {
                Logger.logException(e);
            }

        }

    }

    /**
     * Called by JSBridgeMessage when the request started in createHeader completes; the result
     * goes back to the page as a bridge message.
     */
    @Override
    public void resourceLoaded(JSONObject data) {
        postMessageToJSBridge(data.toString());

    }

    /*
        Call the JS Bridge globally exposed objects
        mosaicBridge and give a message back to WebView content.
     */
    private void postMessageToJSBridge(final String message) {
        // evaluateJavascript exists from KitKat; older versions run the same call through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String javaStriptCall = "mosaicBridge.postMessage(" + message + ");";

            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript(javaStriptCall, null);
                }
            });
        }
        else {
            final String javaScriptCall = "javascript:mosaicBridge.postMessage(" + message + ");";

            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(javaScriptCall);
                }
            });
        }
    }

    /**
     * Continues the calendar flow after the user answers. Only grantResults[0], the READ_CALENDAR
     * result, is checked: granted processes the stored entries, denied shows the settings
     * snackbar. A cancelled request gives empty arrays and sends nothing back to the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    processCalendarEntries();

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionSnackbar();
                }
            }
        }
    }

    /*
        Reset the Airship contact on logout.
     */
    private void handleLogout() {

        try {
            // Resets the current Airship contact; any exception is printed and otherwise ignored.
            UAirship.shared().getContact().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
        Identify the Airship contact with the user ID from the JSON data.
     */
    private void handleLogin(JSONObject data) {
        // Without a userID field the login message does nothing.
        if (data != null && !data.isNull("userID")) {

            try {
                String userID = data.getString("userID");

                // Ties the Airship contact to the page's user id, so pushes can target that user.
                UAirship.shared().getContact().identify(userID);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /*
        Generate the push notification callbacks
     */
    private void notificationsSetCallback(boolean status) {

        JSONObject outerObject = new JSONObject();
        JSONObject innerObject = new JSONObject();
        try {
            outerObject.put("messageType", NOTIFICATION_SUBSCRIBE);
            outerObject.put("data", innerObject);
            innerObject.put("success", status);
            if (!status) {
                innerObject.put("reason", "not-subscribed");
            }

            postMessageToJSBridge(outerObject.toString());

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /*
        Generate the calendar callbacks
     */
    private void calendarCallback(List<CalendarEntry> entries) {
        JSONObject outerObject = new JSONObject();
        JSONObject innerObject = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            //Build JSON Object for response
            outerObject.put("messageType", ADD_TO_CALENDAR);
            outerObject.put("data", innerObject);
            innerObject.put("events", data);

            for (CalendarEntry entry : entries) {
                JSONObject eventsJSON = new JSONObject();
                eventsJSON.put("success", entry.isActionSuccess());
                if (!entry.isActionSuccess()) {
                    eventsJSON.put("reason", entry.getActionFailedReason());
                }

                if (entry.getAction().equals(CalendarEntry.CALENDAR_DELETE)) {
                    if(!entry.isActionSuccess()) {
                        eventsJSON.put("eventID", entry.getEventId());
                    } else {
                        eventsJSON.put("eventID", "");
                    }

                } else {
                    eventsJSON.put("eventID", entry.getEventId());
                }

                eventsJSON.put("productID", entry.getProductId());
                data.put(eventsJSON);

            }

            postMessageToJSBridge(outerObject.toString());

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /*
        Generate product share intent from deserialized JSON
     */
    private void shareProduct(JSONObject json) {

        String url = null;
        String description = null;
        String title = null;

        try {

            if (!json.isNull("url")) url = json.getString("url");
            if (!json.isNull("description")) description = json.getString("description");
            if (!json.isNull("title")) title = json.getString("title");

        } catch (JSONException e) {
            Logger.logException(e);
        }

        showSharingIntent(title, description, url);

    }

    /*
        Basic de-serialization of list of notifications from JSON object
     */
    private List<Notification> buildNotifications(JSONObject jsonObject) {

        List<Notification> notifications = new ArrayList<>();

        try {
            if (!jsonObject.isNull("notifications")) {

                JSONArray jsonArray = jsonObject.getJSONArray("notifications");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        String notificationDate = null;
                        if (!json.isNull("date")) {

                            notificationDate = json.getString("date");
                            Calendar now = Calendar.getInstance();
                            Calendar notification = getCalendar(notificationDate);
                            // getCalendar parses the date as UTC; a date before the current moment
                            // drops the entry.
                            if (notification.before(now)) {
                                continue;
                            }
                        }

                        String notificationMessage = null;
                        if (!json.isNull("message")) {
                            notificationMessage = json.getString("message");
                        }

                        String notificationAction = null;
                        if (!json.isNull("action")) {
                            notificationAction = json.getJSONObject("action").toString();
                        }

                        String notificationSound = null;
                        if (!json.isNull("sounds")) {
                            notificationSound = json.getString("sounds");
                        }

                        Notification notification = new Notification(
                                notificationDate,
                                notificationMessage,
                                notificationAction,
                                notificationSound);

                        notifications.add(notification);
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notifications;
    }

    /**
     * Returns null when the url field is missing or cannot be read.
     */
    private String getExternalUrl(JSONObject jsonObject) {

        String url = null;

        try {
            if (!jsonObject.isNull("url")) url = jsonObject.getString("url");
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return url;
    }

    /*
        Basic de-serialization of list of calendar entries from JSON object
     */
    private List<CalendarEntry> getCalendarEntries(JSONObject jsonObject) {

        List<CalendarEntry> calendarEntries = new ArrayList<>();

        try {
            if (!jsonObject.isNull("events")) {

                JSONArray jsonArray = jsonObject.getJSONArray("events");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        long eventId = 0;
                        if (!json.isNull("eventID")) {
                            eventId = Long.parseLong(json.getString("eventID"));
                        }

                        String productId = null;
                        if (!json.isNull("productID")) {
                            productId = json.getString("productID");
                        }

                        String title = null;
                        if (!json.isNull("title")) {
                            title = json.getString("title");
                        }

                        String startDate = null;
                        if (!json.isNull("startDate")) {
                            startDate = json.getString("startDate");
                        }

                        String endDate = null;
                        if (!json.isNull("endDate")) {
                            endDate = json.getString("endDate");
                        }

                        String notes = null;
                        if (!json.isNull("notes")) {
                            notes = json.getString("notes");
                        }

                        String url = null;
                        if (!json.isNull("url")) {
                            url = json.getString("url");
                        }

                        String action = null;
                        if (!json.isNull("eventAction")) {
                            action = json.getString("eventAction");
                        }

                        CalendarEntry calendarEntry = new CalendarEntry(
                                productId,
                                eventId,
                                title,
                                startDate,
                                endDate,
                                notes,
                                action,
                                url);

                        calendarEntries.add(calendarEntry);

                    }
                }

            }
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return calendarEntries;
    }

    /*
        Service to generate native share dialog
     */
    private void showSharingIntent(String title, String description, String url) {

        String shareBody = "";
        if (url != null) shareBody += url;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (title != null) {
            sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
        }
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);

    }

    /*
        Create an alarm from each notification in the notifications list
     */
    private void setNotifications(List<Notification> notifications) {

        cancelAllNotifications();

        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);

            Calendar calendar = getCalendar(notification.getDate());

            setAlarm(calendar, notification.getMessage(), notification.getAction(), i);

        }

        notificationsSetCallback(true);
    }

    /*
        Cancel existing notifications
     */
    private void cancelAllNotifications() {
        JSONObject jsonObject = DataStore.getSavedNotifications(this);
        if (jsonObject != null) {
            List<Notification> notifications = buildNotifications(jsonObject);

            for ( int i = 0; i < notifications.size(); i++) {
                Notification notification = notifications.get(i);

                Intent intent = new Intent(this, AlarmReceiver.class);
                intent.putExtra("message", notification.getMessage());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, 0);
                alarmMgr.cancel(pendingIntent);
                pendingIntent.cancel();
                Log.i("Alarm", "Cancelled:" + notification.getMessage());
            }

            DataStore.saveNotificationsInPreferences(this, null);
        }
    }

    /*
        Set an alarm at a certain date
     */
    private void setAlarm(Calendar calendar, String message, String action, int requestCode) {

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("action", action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, 0);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        Log.i("Alarm", "Set alarm " + message);
    }

    /*
        Check that the application permissions to read and write calendar are set
     */
    private void checkCalendarPermissions() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            processCalendarEntries();
        } else {

            // Permission to access the calendar has not been granted.
            showCalenderPermissions();

        }
    }

    /*
        Process a list of calendar entries
     */
    private void processCalendarEntries() {
        for (CalendarEntry entry : entries) {
            switch(entry.getAction()) {
                case CalendarEntry.CALENDAR_ADD:
                    addToCalendar(entry);
                    break;
                case CalendarEntry.CALENDAR_EDIT:
                    editCalendarEntry(entry);
                    break;
                case CalendarEntry.CALENDAR_DELETE:
                    deleteCalendarEntry(entry);
                    break;
                default:
                    break;
            }
        }

        calendarCallback(entries);
    }

    /*
        Add events to primary or first calendar and save the event id to the calendar entry object
     */
    private void addToCalendar(CalendarEntry entry) {

        // Projection array. Creating indices for this array instead of doing dynamic lookups improves performance.
        final String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                CalendarContract.Calendars.NAME,  // 3
                CalendarContract.Calendars.CALENDAR_COLOR   // 4
        };
        Cursor managedCursor = getContentResolver().
                query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
                        CalendarContract.Calendars.VISIBLE + " = 1 AND " +
                                CalendarContract.Calendars.IS_PRIMARY + "="+1,
                        null, CalendarContract.Calendars._ID + " ASC");
        // No visible primary calendar, so the query is repeated without the primary condition.
        if (managedCursor.getCount() <= 0) {
            managedCursor.close();
            managedCursor = getContentResolver().
                    query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
                            CalendarContract.Calendars.VISIBLE + " = 1",
                            null, CalendarContract.Calendars._ID + " ASC");
        }
        // No visible calendar at all; nothing is inserted.
        if (!managedCursor.moveToFirst()) {
            managedCursor.close();
            return;
        }
        // Column 0 of the projection is the calendar _ID.
        long Selected_Calendar_ID = Long.parseLong(managedCursor.getString(0));
        managedCursor.close();

        Calendar beginTime = getCalendar(entry.getStartDate());
        Calendar endTime = getCalendar(entry.getEndDate());

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, entry.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, entry.getNotes());
        values.put(CalendarContract.Events.CALENDAR_ID, Selected_Calendar_ID);
        // Stores the device's current timezone with the event; start and end are absolute instants
        // in milliseconds.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // The inserted event's id is the last segment of the returned content URI.
        long eventId = Long.parseLong(uri.getLastPathSegment());

        if (eventId != -1) {
            entry.setActionSuccess(true);
            entry.setEventId(eventId);
            Log.i("CALTEST", "Row added " + eventId);
        }
    }

    /*
        If the calendar event matching the id exists, update
     */
    private void editCalendarEntry(CalendarEntry entry) {
        // Projection array. Creating indices for this array instead of doing dynamic lookups improves performance.
        final String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                CalendarContract.Calendars.NAME,  // 3
                CalendarContract.Calendars.CALENDAR_COLOR   // 4
        };
        Cursor managedCursor = getContentResolver().
                query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
                        CalendarContract.Calendars.VISIBLE + " = 1 AND " +
                                CalendarContract.Calendars.IS_PRIMARY + "="+1,
                        null, CalendarContract.Calendars._ID + " ASC");
        if (managedCursor.getCount() <= 0) {
            managedCursor.close();
            managedCursor = getContentResolver().
                    query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION,
                            CalendarContract.Calendars.VISIBLE + " = 1",
                            null, CalendarContract.Calendars._ID + " ASC");
        }
        if (!managedCursor.moveToFirst()) {
            managedCursor.close();
            return;
        }
        long Selected_Calendar_ID = Long.parseLong(managedCursor.getString(0));
        managedCursor.close();

        Calendar beginTime = getCalendar(entry.getStartDate());
        Calendar endTime = getCalendar(entry.getEndDate());

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, entry.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, entry.getNotes());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
        values.put(CalendarContract.Events.CALENDAR_ID, Selected_Calendar_ID);
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, entry.getEventId());
        int rows = getContentResolver().update(updateUri, values, null, null);
        if (rows == 1) {
            entry.setActionSuccess(true);
        } else {
            entry.setActionFailedReason(CalendarEntry.CALENDAR_ACTION_FAILED_MANUAL_DELETION);
        }
        Log.i("CALTEST", "Rows updated: " + rows);

    }

    /*
        If the calendar entry exists, delete
     */
    private void deleteCalendarEntry(CalendarEntry entry) {
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, entry.getEventId());
        int rows = getContentResolver().delete(deleteUri, null, null);
        if (rows == 1) {
            entry.setActionSuccess(true);
        } else {
            entry.setActionFailedReason(CalendarEntry.CALENDAR_ACTION_FAILED_MANUAL_DELETION);
        }
        Log.i("CALTEST", "Rows deleted: " + rows);

    }

    /*
        Parse string date and return calendar
     */
    private Calendar getCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            Logger.logException(e);
        }
        return calendar;
    }

    /*
        Open custom tabs to display web viewer
     */
    private void openExternalWebView(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int colorInt = ContextCompat.getColor(this, R.color.toolbar_color);
        builder.setToolbarColor(colorInt);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    /*
        Write raw notification data to preferences to be loaded when resuming app
     */
    private void saveData(JSONObject jsonObject) {
        DataStore.saveNotificationsInPreferences(this, jsonObject);
    }

    /**
     * Sets the specified flag in the specified activity's window layout params.
     * @param activity The activity whose window is changed
     * @param bits The flag to set
     * @param on Whether to set or clear the flag
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * When Android reports that a rationale should be shown, meaning the user has denied before,
     * the snackbar pointing to settings appears; otherwise both calendar permissions are requested
     * with request code 0.
     */
    private void showCalenderPermissions() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_CALENDAR)) {

            showPermissionSnackbar();
        } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    CALENDAR_PERMISSIONS,
                    MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);

        }

    }

    /*
        If calendar permission has already been denied previously show Snack bar and give user the option to
        change settings
     */
    private void showPermissionSnackbar() {

        if (snackbar != null) {
            if (snackbar.isShownOrQueued()) {
                snackbar.dismiss();
            }
        }

        snackbar = Snackbar
                .make(findViewById(R.id.activity_wb), getString(R.string.calendar_permission_text), Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getResources().getString(R.string.calendar_permission_settings_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

            }
        });


        snackbar.show();

    }

    /**
     * Reads the API key, method and URL, plus an optional payload hash, from the message using key
     * names stored in string resources. A missing required field throws and no request is made. A
     * new timestamp is recorded when no credentials exist yet or the API key has changed. The
     * signed request then starts with this activity as its listener.
     */
    private void createHeader(JSONObject jsonObject) {

        if (jsonObject != null) {

            try {
                String api_key = jsonObject.getString(getResources().getString(R.string.api_key));
                String method = jsonObject.getString(getResources().getString(R.string.method));
                String url = jsonObject.getString(getResources().getString(R.string.url));
                String payloadhash = null;
                if (!jsonObject.isNull(getResources().getString(R.string.payload_hash))) {
                    payloadhash = jsonObject.getString(getResources().getString(R.string.payload_hash));
                }

                if (RequestConfig.getInstance().getCredentials() == null || FasciaConfig.getInstance().apiKeyChange(api_key)) {
                    //Record a timestamp when there are no credentials or the API key changed
                    TimeStamp timeStamp = new TimeStamp(this, api_key, versionName, versionCode);
                    timeStamp.recordTimeStamp();
                }

                JSBridgeMessage.getInstance().getSizeUrl(url, method, payloadhash, this, this);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Asks Play for a review flow and launches it only when the request succeeds; failures end
     * silently.
     */
    private void launchInAppReviews() {

        ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(rev -> {
            if(rev.isSuccessful()) {
                manager.launchReviewFlow(this, rev.getResult());
            }
        });
    }

    /**
     * Reads the installed versionName and versionCode; on failure both keep their defaults, null
     * and 0.
     */
    private void getInfo (){
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the request on a dedicated HandlerThread whose Handler also receives the result, so
     * both the network work and calculateTimeStampDiff run on that thread. Only an HTTP 200 reply
     * sends a message; other codes and exceptions are logged and nothing is stored. quitSafely in
     * finally still delivers a message queued just before.
     */
    public void requestRemoteTimeStamp () {
        HandlerThread handlerThread = new HandlerThread("RequestRemoteTimeStamp");
        handlerThread.start();

        Handler asyncHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String response = (String) msg.obj;
                calculateTimeStampDiff(response);
            }
        };

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    String apiKey = FasciaConfig.getInstance().getSizeApiKey();

                    URL url = new URL(SIZE_ENDPOINT_RETURNOK + apiKey);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    connection.setRequestMethod("GET");

                    // The local time is taken from TrueTime right before connecting, so the
                    // difference excludes the time spent reading the reply.
                    Date now = TrueTime.now(); // use as a replacement for System.currentTimeMillis()
                    localTimeStampMillis = now.getTime();
                    connection.connect();

                    int statusCode = connection.getResponseCode();

                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());

                        final StringBuilder stringBuilder = new StringBuilder();
                        InputStreamReader inputStreamReader =
                                new InputStreamReader(bufferedInputStream);
                        BufferedReader bufferedReader =
                                new BufferedReader(inputStreamReader);

                        String buffer;
                        while ((buffer = bufferedReader.readLine()) != null) {
                            stringBuilder.append(buffer);
                        }
                        bufferedReader.close();
                        connection.disconnect();

                        JSONObject response = new JSONObject(stringBuilder.toString());
                        // optString returns an empty string when timeStamp is missing, which then
                        // fails to parse and stores nothing.
                        String timeStamp = response.optString("timeStamp");

                        Message message = new Message();
                        message.obj = timeStamp;
                        asyncHandler.sendMessage(message);
                        return;
                    }

                } catch (ProtocolException protocolException) {
                    Logger.logException(protocolException);
                } catch (MalformedURLException mFormed) {
                    Logger.logException(mFormed);
                } catch (IOException ex) {
                    Logger.logException(ex);
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    handlerThread.quitSafely();
                }
            }
        });
    }

    /**
     * Parses the server time in the device's default timezone and stores local minus remote in
     * milliseconds. A local time of 1,000,500 and a remote time of 1,000,000 store 500, positive
     * when the device is ahead. A parse failure leaves the stored value unchanged.
     */
    private void calculateTimeStampDiff (String remoteTimeStamp) {

        long remoteTimeStampMillis = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSSSS");

        try {
            Date date = dateFormat.parse(remoteTimeStamp);
            remoteTimeStampMillis = date.getTime();

        } catch (ParseException e) {
            return;
        }

        long difference = localTimeStampMillis - remoteTimeStampMillis;

        DataStore.saveTimeStampDiff(this, difference);
    }

    /** Request the widget products from the endpoint */

    public void requestWidgetProducts () {
        HandlerThread handlerThread = new HandlerThread("RequestWidgetProducts");
        handlerThread.start();

        Handler asyncHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List response = (List) msg.obj;

                if (response.size() > 0) {
                    handleWidgetProductsRequest(response);
                } else if (isConfiguringWidget) {
                    updateWidgetToDefault();
                    setResult(RESULT_OK, widgetResultIntent);
                    isConfiguringWidget = false;
                    finish();
                }
                getLooper().quit();

            }
        };

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // Get preferred gender
                    String gender = DataStore.getUserGender(WebActivity.this).toLowerCase();
                    if (gender.isEmpty()) {
                        gender = getString(R.string.widget_gender_men);
                    }

                    String widgetProductsEndpoint = getResources().getString(R.string.full_url_live_mosaic) + "stores/" + getResources().getString(R.string.store_name_widget_request);
                    String opPath = "/content/widget/v1?";
                    String apiKey = "api_key=";
                    // The gender goes into a JSON-style array parameter, so a saved Men label
                    // gives genders=["men"].
                    String url = widgetProductsEndpoint + opPath + apiKey + FasciaConfig.getInstance().getWidgetApiKey() + "&channel=android-app-phone&" + "genders=[\"" + gender + "\"]";

                    URL endPoint = new URL(url);
                    HttpsURLConnection connection = (HttpsURLConnection) endPoint.openConnection();

                    connection.setRequestMethod("GET");

                    connection.connect();

                    int statusCode = connection.getResponseCode();

                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());

                        final StringBuilder stringBuilder = new StringBuilder();
                        InputStreamReader inputStreamReader =
                                new InputStreamReader(bufferedInputStream);
                        BufferedReader bufferedReader =
                                new BufferedReader(inputStreamReader);

                        String buffer;
                        while ((buffer = bufferedReader.readLine()) != null) {
                            stringBuilder.append(buffer);
                        }
                        bufferedReader.close();
                        connection.disconnect();

                        JSONObject response = new JSONObject(stringBuilder.toString());

                        JSONArray productsJSONArray = response.getJSONArray("products");

                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<Product>>(){}.getType();
                        // Gson maps each element of the products array onto a Product.
                        List<Product> products = gson.fromJson(productsJSONArray.toString(), listType);

                        Message request = new Message();
                        request.obj = products;

                        asyncHandler.sendMessage(request);
                        return;
                    }

                } catch (ProtocolException protocolException) {
                    Logger.logException(protocolException);
                } catch (MalformedURLException mFormed) {
                    Logger.logException(mFormed);
                } catch (IOException ex) {
                    Logger.logException(ex);
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // No products could be had: answer an empty list
                Message request = new Message();
                // Also reached on a non-200 reply, since only the success path returns early.
                request.obj = new ArrayList<Product>();
                asyncHandler.sendMessage(request);
            }
        });
    }

    /**
     * Picks one product and either broadcasts it to the widgets or, when none is found, falls back
     * to the default widget and ends configuration.
     */
    private void handleWidgetProductsRequest (List <Product> response) {
        if (DataStore.isLargeWidget(getApplicationContext())) {
            widgetClass = LaunchWidgetLarge.class;
        } else {
            widgetClass = LaunchWidgetSmall.class;
        }

        Product product = randomiseProductList(response);
        if (product != null) {
            DataStore.saveLaunchProduct(this, product);
            updateWiget(product);
        } else {
            updateWidgetToDefault();
            setResult(RESULT_OK, widgetResultIntent);
            isConfiguringWidget = false;
            finish();
        }
    }

    /**
     * Returns a uniformly chosen element: with four products, nextInt(4) gives an index from 0 to
     * 3. A single element is returned without drawing.
     */
    private Product randomiseProductList (List <Product> pProducts) {
        if (pProducts.size() == 1) {
            return pProducts.get(0);
        }

        int min = 0;
        int max = pProducts.size()-1;

        Random random = new Random();

        return pProducts.get(random.nextInt((max - min) + 1) + min);
    }

    /**
     * Broadcasts the product's name, image URL, launch dates and deep link to every placed widget
     * of the chosen size; with none placed, nothing is sent. The deep link is saved for later
     * widget taps. During configuration it also starts the widget refresh alarm, returns RESULT_OK
     * and finishes.
     */
    private void updateWiget(Product product) {

        if (DataStore.isLargeWidget(getApplicationContext())) {
            widgetClass = LaunchWidgetLarge.class;
        } else {
            widgetClass = LaunchWidgetSmall.class;
        }

        Intent intent = new Intent(getApplicationContext(), widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("name", product.getName());
        intent.putExtra("imageURL", product.getImageURL());
        intent.putExtra("launchStartDate", product.getLaunchStartDate());
        intent.putExtra("launchDate", product.getLaunchDate());
        intent.putExtra("deepLink", product.getDeepLink());
        //Save product deep link for when widget is clicked
        DataStore.saveProductDeepLink(getApplicationContext(), product.getDeepLink());

        int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), widgetClass));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(intent);
        }

        if (isConfiguringWidget) {
            WidgetAlarmUtil.startWidgetAlarm(getApplicationContext());
            isConfiguringWidget = false;
            setResult(RESULT_OK, widgetResultIntent);
            finish();
        }
    }

    /**
     * Sends the literal name default to the placed widgets of the current size; the provider's
     * handling of that marker is not part of this class.
     */
    private void updateWidgetToDefault () {

        if (DataStore.isLargeWidget(getApplicationContext())) {
            widgetClass = LaunchWidgetLarge.class;
        } else {
            widgetClass = LaunchWidgetSmall.class;
        }

        Intent intent = new Intent(getApplicationContext(), widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("name", "default");

        int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), widgetClass));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Sends only the darkMode flag to the placed widgets of the current size.
     */
    private void switchWidgetToDarkMode (boolean pDarkModeEnabled) {
        if (DataStore.isLargeWidget(getApplicationContext())) {
            widgetClass = LaunchWidgetLarge.class;
        } else {
            widgetClass = LaunchWidgetSmall.class;
        }

        Intent intent = new Intent(getApplicationContext(), widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("darkMode", pDarkModeEnabled);

        int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), widgetClass));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Builds the product route from the deep link saved by updateWiget, not from the intent extra.
     * It keeps the text from the last letter p onward: a link ending in /product/123 becomes
     * product/123, placed after # in the live URL.
     */
    private void navigateToWidgetProduct (String pDeepLink) {
        String deepLink = DataStore.getProductDeepLink(getApplicationContext());

        Log.d("deepLink", deepLink);

        // Adjust the deep link
        String openPath = "p";
        String formattedDeepLink = deepLink.substring(deepLink.lastIndexOf(openPath), deepLink.length());
        String url = getResources().getString(R.string.full_url_live) + "?channel=android-app-phone&appversion=2" + "#" + formattedDeepLink;
        webview.loadUrl(url);
    }

    /**
     * Loads the live site with the hash route /product/ followed by the identifier.
     */
    private void navigateToDeeplinkProduct(String pProductString) {
        String url = getResources().getString(R.string.full_url_live) + "?channel=android-app-phone&appversion=2" + "#" + "/product/" + pProductString;
        webview.loadUrl(url);
    }

    /**
     * The title defaults to an empty string; without an image field nothing is shared.
     */
    private void shareImage(JSONObject pImageJSON) throws JSONException {
        String title = "";
        if (!pImageJSON.isNull("title")) title = pImageJSON.getString("title");
        if (!pImageJSON.isNull("image")) requestImage(pImageJSON.getString("image"), title);
    }

    /**
     * Downloads the image with Picasso's blocking get on a background HandlerThread, saves it as a
     * PNG and offers it through a share chooser with the title as text. An IOException from the
     * download is ignored.
     */
    public void requestImage (final String imageURL, final String title) {

        HandlerThread handlerThread = new HandlerThread("RequestShareImage");
        handlerThread.start();

        Handler asyncHandler = new Handler(handlerThread.getLooper());

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    Bitmap imageBitmap = Picasso.get()
                            .load(imageURL)
                            .get();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");

                    Uri bmpUri = getLocalBitmapUri(imageBitmap);

                    if (bmpUri != null) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        startActivity(Intent.createChooser(shareIntent, "Share Image"));

                    }

                } catch (IOException e) {

                }

            }
        });
        // The runnable is already queued, and quitSafely lets queued work finish before the looper
        // stops.
        handlerThread.quitSafely();
    }

    /**
     * Writes the bitmap to the app's external Pictures directory under a millisecond-stamped name
     * and returns a content URI from the app's FileProvider authority, so other apps can read it.
     * Returns null on an I/O error.
     */
    private Uri getLocalBitmapUri(Bitmap imageBitmap) {
        Uri bmpUri = null;
        try {
            File file =  new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(this, "privirio.jdlaunch.fileprovider", file);
        } catch (IOException e) {

        }
        return bmpUri;
    }

    /*
      Launch the message center activity
       */
    private void launchMessageCenter() {
        // Opens MessagesActivity for the message-center request.
        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
    }
}
