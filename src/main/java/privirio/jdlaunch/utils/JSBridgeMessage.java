/*
 * Builds a Hawk header for a request the page wants to make. It derives a timestamp from TrueTime
 * and the saved clock difference, computes an HMAC-SHA256 of the normalized request string with
 * the password as key, and passes a hawk-sign message to the listener.
 */
package privirio.jdlaunch.utils;

import android.content.Context;
import android.util.Base64;

import com.instacart.library.truetime.TrueTime;

import org.json.JSONObject;

import java.net.URL;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the web page's requests with a Hawk authorization header made from RequestConfig's
 * credentials, and hands the header back to the page.
 */
public class JSBridgeMessage {
    private static JSBridgeMessage instance;

    public static JSBridgeMessage getInstance() {
        if (instance == null)
            instance = new JSBridgeMessage();
        return instance;
    }

    public void getSizeUrl(String url, String method, String payloadHash, Context context, ResourceListener listener) {
        try {
            Credentials credentials = RequestConfig.getInstance().getCredentials();
            URL request = new URL(url);
            // The server's clock: the saved difference is local time less server time
            long ts = (TrueTime.now().getTime() - DataStore.getTimeStampDiff(context)) / 1000;
            String nonce = UUID.randomUUID().toString().substring(0, 8);
            // URL returns -1 when the URL names no port, so the scheme's default is used; an https
            // URL without a port gives 443.
            int port = request.getPort() != -1 ? request.getPort() : request.getDefaultPort();
            // The method is upper-cased and the host lower-cased, and getFile keeps the query, for
            // example /stores/size/products?page=2. A missing payload hash leaves its line empty,
            // and the string ends with a blank line.
            String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + method.toUpperCase() + "\n"
                    + request.getFile() + "\n" + request.getHost().toLowerCase() + "\n" + port + "\n"
                    + (payloadHash != null ? payloadHash : "") + "\n\n";

            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(credentials.getPassword().getBytes("UTF-8"), "HmacSHA256"));
            // NO_WRAP keeps the Base64 MAC on one line so it can sit inside the header value.
            String mac = Base64.encodeToString(hmac.doFinal(normalized.getBytes("UTF-8")), Base64.NO_WRAP);

            String header = "Hawk id=\"" + credentials.getUsername() + "\", ts=\"" + ts + "\", nonce=\"" + nonce + "\""
                    + (payloadHash != null ? ", hash=\"" + payloadHash + "\"" : "") + ", mac=\"" + mac + "\"";
            JSONObject message = new JSONObject();
            message.put("messageType", "hawk-sign");
            message.put("data", new JSONObject().put("header", header));
            listener.resourceLoaded(message);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
