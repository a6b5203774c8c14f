/*
 * Stand-in for the Mosaic API, which can't be had here: an HTTPS server on this machine, on the port
 * the app's URLs imply (443), that answers the app's requests from a data folder: products.json (the
 * products, each with its "gender") and images/ (the files the products' image URLs name). The app's
 * host names reach it through the JVM's hosts file, and its certificate is the one in the JVM's
 * trust store; the build makes both.
 */
package privirio.jdlaunch.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MosaicApiServer {
    private static final Pattern GENDER = Pattern.compile("genders=\\[\"([^\"]*)\"\\]");

    /** Starts the server once in this JVM; a server that already listens is left serving. */
    public static synchronized void start(File dataDir) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server;
        try {
            server = tls.getServerSocketFactory().createServerSocket(443);
        } catch (BindException alreadyServing) {
            return;
        }
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket, dataDir)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mosaic-api-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void answer(Socket socket, File dataDir) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String target = in.readLine().split(" ")[1];
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            String path = target.split("\\?")[0];
            String status = "200 OK";
            String type = "application/json";
            byte[] body;
            File image = new File(dataDir, path);
            if (path.equals("/stores/size/justreturnok")) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSSSS").format(new Date());
                body = new Gson().toJson(Collections.singletonMap("timeStamp", now)).getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/stores/[^/]+/content/widget/v1")) {
                Matcher gender = GENDER.matcher(target);
                String asked = gender.find() ? gender.group(1) : "";
                String file = new String(Files.readAllBytes(new File(dataDir, "products.json").toPath()), StandardCharsets.UTF_8);
                List<Map<String, Object>> products = new Gson().fromJson(file, new TypeToken<List<Map<String, Object>>>() {}.getType());
                products.removeIf(product -> !asked.equalsIgnoreCase((String) product.get("gender")));
                body = new Gson().toJson(Collections.singletonMap("products", products)).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/") && image.isFile()) {
                type = "image/png";
                body = Files.readAllBytes(image.toPath());
            } else {
                status = "404 Not Found";
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
