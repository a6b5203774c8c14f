/*
 * Refreshes the widgets from the network when WidgetJobReceiver enqueues work.
 * requestWidgetProducts builds a request URL with the stored or default gender on a HandlerThread,
 * GETs the JSON and parses its "products" array with Gson. It then posts the list back to a
 * handler on the same thread, which passes the first product to updateWidget. updateWidget saves
 * the deep link, finds the large or small widget ids and sends text, status and a click intent for
 * each. After that, requestImage loads the picture and sends the views again. The remoteViews
 * field is shared with setLaunchStatus, as in UpdateWidgetService.
 */
package privirio.jdlaunch.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import privirio.jdlaunch.LaunchWidgetLarge;
import privirio.jdlaunch.LaunchWidgetSmall;
import privirio.jdlaunch.R;
import privirio.jdlaunch.model.Product;
import privirio.jdlaunch.ui.WebActivity;
import privirio.jdlaunch.utils.DataStore;
import privirio.jdlaunch.utils.FasciaConfig;
import privirio.jdlaunch.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetJobService extends JobIntentService {

    /**
     * Set by WidgetJobReceiver; work with any other action does nothing.
     */
    public static final String ACTION_WIDGET_REQUEST_PRODUCT = "action.WIDGET_REQUEST_PRODUCT";

    private static final String TAG = WidgetJobService.class.getSimpleName();

    private RemoteViews remoteViews;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork() called with: intent = [" + intent + "]");

        // Work without an action is ignored.
        if (intent.getAction() != null) {

            switch (intent.getAction()) {
                case ACTION_WIDGET_REQUEST_PRODUCT: {

                    requestWidgetProducts();
                } break;
            }
        }
    }

    /**
     * Returns as soon as the request is posted; the network call and widget update finish later on
     * the HandlerThread, after onHandleWork has returned.
     */
    public void requestWidgetProducts() {

        HandlerThread handlerThread = new HandlerThread("RequestWidgetProducts");
        handlerThread.start();

        // The handler and the request share one looper, so the product list reaches handleMessage
        // on the same thread after the request runnable returns.
        Handler asyncHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                List<Product> results = (List) msg.obj;

                // An empty product list leaves the widgets unchanged; otherwise only the first
                // product is shown.
                if (results.size() > 0) {
                    updateWidget(results.get(0));
                }
            }
        };

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // The stored gender is lower-cased, and an empty value falls back to the
                    // gender string resource.
                    String gender = DataStore.getUserGender(getApplicationContext()).toLowerCase();
                    if (gender.isEmpty()) {
                        gender = getString(R.string.widget_gender_men);
                    }

                    // The query carries the widget API key from FasciaConfig, a fixed channel and
                    // the gender as a one-element array value.
                    String urlString = getResources().getString(R.string.full_url_live_mosaic) +
                            "stores/size/content/widget/v1?api_key=" +
                            FasciaConfig.getInstance().getWidgetApiKey() +
                            "&channel=android-app-phone&genders=[\"" + gender + "\"]";
                    URL url = new URL(urlString);
                    HttpsURLConnection urlConnection = (HttpsURLConnection)
                            url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();

                    // Any status other than 200 sends no message, so the widgets keep their
                    // current content.
                    if(responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder result = new StringBuilder();
                        String line;
                        // readLine drops line breaks, and the lines are joined without them, which
                        // the JSON parser does not need.
                        while((line = bufferedReader.readLine()) != null) {
                            result.append(line);
                        }
                        bufferedReader.close();

                        JSONObject jsonObject = new JSONObject(result.toString());

                        // Only the "products" array is read; a missing key throws a JSONException,
                        // which the generic catch below logs.
                        JSONArray jsonArray = jsonObject.getJSONArray("products");

                        Gson gson = new Gson();
                        // The TypeToken keeps the generic element type, which Gson needs to build
                        // Product objects rather than untyped maps.
                        Type type = new TypeToken<ArrayList<Product>>(){}.getType();
                        List<Product> productItems = gson.fromJson(jsonArray.toString(), type);

                        Message msg = new Message();
                        msg.obj = productItems;
                        // The message is queued on the same looper and handled after this runnable
                        // returns.
                        asyncHandler.sendMessage(msg);
                    }
                    urlConnection.disconnect();

                } catch (ProtocolException | MalformedURLException e) {
                    Logger.logException(e);
                } catch (IOException e) {
                    Logger.logException(e);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // quitSafely still delivers the message already queued, so handleMessage runs
                // before the thread stops.
                handlerThread.quitSafely();
            }
        });
    }

    private void updateWidget(Product product) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        final Intent serviceIntent = new Intent(getApplicationContext(), ProductsWidgetProvider.class);
        serviceIntent.setAction(ProductsWidgetProvider.ACTION_UPDATE);

        // The deep link is saved before the views are built; ProductsWidgetProvider.onDisabled
        // clears it again.
        DataStore.saveProductDeepLink(getApplicationContext(), product.getDeepLink());

        // Only widgets of one class are updated, chosen by the stored large-widget flag.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                DataStore.isLargeWidget(getApplicationContext()) ? LaunchWidgetLarge.class : LaunchWidgetSmall.class));

        final int widgetLayout;

        // A product without a name changes no widget.
        if (product.getName() != null) {
            if (DataStore.isDarkModeEnabled(getApplicationContext())) {
                widgetLayout = R.layout.product_widget_layout_dark_mode;
            } else {
                widgetLayout = R.layout.product_widget_layout;
            }

            for (int widgetId : allWidgetIds) {
                remoteViews = new RemoteViews(getApplicationContext().getPackageName(), widgetLayout);
                Log.d("Product", product.getName());
                float textSize = 16f;
                // Same font rule as UpdateWidgetService: 42 or more characters gives 14sp, fewer
                // gives 16sp.
                if (product.getName().length() >= 42) {
                    textSize = 14f;
                }
                remoteViews.setTextViewTextSize(R.id.name, TypedValue.COMPLEX_UNIT_SP, textSize);
                remoteViews.setTextViewText(R.id.name, product.getName());
                // Writes into the remoteViews field just assigned for this id.
                setLaunchStatus(product.getLaunchStartDate(), product.getLaunchDate());

                /* Intents */
                Intent intentApp = new Intent(getApplicationContext(), WebActivity.class);
                intentApp.setAction(ProductsWidgetProvider.ACTION_UPDATE);
                intentApp.putExtra("deepLink", product.getDeepLink());
                // As in UpdateWidgetService, request code 0 makes all widgets share one
                // PendingIntent whose deep-link extra is replaced by the latest one.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
                // The image is set once the views are sent, so no two threads change them at once
                if (product.getImageURL() != null) {
                    requestImage(remoteViews, product.getImageURL(), widgetId);
                }
            }
        }
    }

    /**
     * Downloads the image on its own HandlerThread, because Picasso's get() blocks, then sets the
     * bitmap and sends the views again for the id. The image view's visibility is left as the
     * layout defines it, and an IOException only prints the stack trace.
     */
    public void requestImage(final RemoteViews remoteViews, final String imageURL, final int widgetId) {
        HandlerThread handlerThread = new HandlerThread("RequestWidgetProducts");
        handlerThread.start();
        Handler asyncHandler = new Handler(handlerThread.getLooper());

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap image = Picasso.get().load(imageURL).get();
                    try {
                        remoteViews.setImageViewBitmap(R.id.imageview1, image);

                        AppWidgetManager.getInstance(getApplicationContext())
                                .updateAppWidget(widgetId, remoteViews);

                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
        handlerThread.quitSafely();
    }

    /**
     * Same status rules as UpdateWidgetService.setLaunchStatus: UTC parsing, open, opening on a
     * local day/month, or closed. Any ParseException leaves an empty but visible status.
     */
    private void setLaunchStatus(String launchStartDate, String launchDate) {

        String launchStatus = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The launch dates are UTC
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {

            Date startDate = simpleDateFormat.parse(launchStartDate);
            Date endDate = simpleDateFormat.parse(launchDate);

            Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date currentTime = calendarUTC.getTime();

            if (currentTime.after(startDate) && currentTime.before(endDate)) {

                if (getResources().getString(R.string.store_name_widget_request).contains("footpatrol")) {

                    // Draw Open
                    launchStatus = "Draw Open";

                } else {

                    // DRAW OPEN
                    launchStatus = "DRAW OPEN";
                }
            } else if (currentTime.before(startDate)) {
                // Draw Opens dd/mm"
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                String drawOpensDate = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1);
                if (getResources().getString(R.string.store_name_widget_request).contains("footpatrol")) {

                    // Draw Opens 2/10"
                    launchStatus = "Draw Opens " + drawOpensDate;
                } else {

                    // DRAW OPENS 2/10"
                    launchStatus = "DRAW OPENS " + drawOpensDate;
                }
            } else if (currentTime.after(endDate)) {
                launchStatus = "DRAW CLOSED";
            }
        } catch (ParseException ignore) { }

        remoteViews.setTextViewText(R.id.status, launchStatus);
        remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
    }
}
