// Stands in for the app's outside servers over HTTPS: the drivers' backend on 127.0.0.1:7529 and :7537
// (stubs.Backend), and on 127.0.0.1:443 the reports server (reports.example / reports-qa.example,
// POST /RestServices/api/DataImport/DriverReports) and the store page (play.google.com/store/apps/details).
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    /** Records the reports server accepted: {host, FileName, Data (the decoded inner JSON)}. */
    public static final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());

    private static volatile String storeVersion;
    /** When set, the backend answers with this text instead of its JSON reply, as a proxy's error page would. */
    public static volatile String backendPage;
    private static SSLContext ssl;
    private static HttpsServer backend7529, backend7537, web443;

    public static synchronized void start() {
        startBackend();
        if (web443 == null) web443 = server(443, StubServers::web);
    }

    public static synchronized void stop() {
        stopBackend();
        if (web443 != null) web443.stop(0);
        web443 = null;
    }

    public static synchronized void startBackend() {
        if (backend7529 == null) backend7529 = server(7529, StubServers::backend);
        if (backend7537 == null) backend7537 = server(7537, StubServers::backend);
    }

    public static synchronized void stopBackend() {
        if (backend7529 != null) backend7529.stop(0);
        if (backend7537 != null) backend7537.stop(0);
        backend7529 = backend7537 = null;
    }

    /** Reloads stubs/data.json, clears the backend state, the reports, the store version and the backend page. */
    public static synchronized void reset() {
        Backend.reset();
        reports.clear();
        storeVersion = backendPage = null;
    }

    public static void setStoreVersion(String version) { storeVersion = version; }

    public static String storeVersion() {
        return storeVersion != null ? storeVersion : Backend.data().get("storeVersion").getAsString();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running on 127.0.0.1:7529, :7537 and :443 (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    private static HttpsServer server(int port, HttpHandler handler) {
        try {
            if (ssl == null) {
                char[] pass = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/stubs.p12"))) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-" + port);
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", handler);
            s.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start stand-in on port " + port + ": " + e, e);
        }
    }

    private static void backend(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
            reply = Backend.handle(query(ex).get("operation"), req);
        } catch (RuntimeException e) {
            reply = Backend.reply(false, "Bad request: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", backendPage != null ? backendPage : reply.toString());
    }

    private static void web(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        if (path.equals("/store/apps/details") && "il.co.evvelia.amnir.amnirdriver".equals(query(ex).get("id"))) {
            // Answers with a short fixed HTML page that holds only a title, a heading, the current
            // version and the required Android version, unlike the real store page, whose markup
            // is far larger and laid out differently, so a version read from this page proves
            // nothing about reading it from the real one.
            send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Amnir Driver - Apps</title></head><body>"
                    + "<h1>Amnir Driver</h1><div>Current Version</div><div>" + storeVersion() + "</div>"
                    + "<div>Requires Android</div><div>5.0 and up</div></body></html>");
        } else if (path.equals("/RestServices/api/DataImport/DriverReports") && ex.getRequestMethod().equals("POST")
                && (host.equals("reports.example") || host.equals("reports-qa.example"))) {
            JsonObject reply = new JsonObject();
            try {
                JsonObject outer = JsonParser.parseString(body(ex)).getAsJsonObject();
                String data = new String(Base64.getDecoder().decode(outer.get("Data").getAsString()), StandardCharsets.UTF_8);
                JsonObject inner = JsonParser.parseString(data).getAsJsonObject();
                if (!outer.has("FileName") || !inner.has("ExternalId")) throw new IllegalArgumentException("FileName or ExternalId missing");
                JsonObject rec = new JsonObject();
                rec.addProperty("host", host);
                rec.add("FileName", outer.get("FileName"));
                rec.add("Data", inner);
                reports.add(rec);
                reply.addProperty("Loaded", true);
            } catch (RuntimeException e) {
                reply.addProperty("Loaded", false);
                reply.addProperty("ErrorMessage", "Bad report: " + e.getMessage());
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString());
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
