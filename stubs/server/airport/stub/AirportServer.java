package airport.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the airport's servers, used by the app's start example and by the tests: the app
 * service (/app/service, types SEARCH, DESTINATIONS and PROPERTIES), the JSON and image host
 * (/app/*.json, /app/images/*.png) and the crash-report tracker (POST /track.php). It answers
 * HTTPS on 127.0.0.1:443 for any host name (stubs/hosts maps www.airport.example and
 * tracking.example there), with the key store target/stub.p12, from the files in stubs/data;
 * both paths are relative to the working directory. One server per JVM (strictly per class
 * loader, so all callers must share one Robolectric sandbox): {@link #start()} starts it or
 * returns the running one, {@link #stop()} makes the service unreachable until the next start.
 * Crash reports and status changes are kept across stop and start.
 */
public final class AirportServer {

    private static final Path DATA = Paths.get("stubs", "data");
    private static final Path KEY_STORE = Paths.get("target", "stub.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern FILE =
            Pattern.compile("/app/((?:images/)?[A-Za-z0-9_-]+\\.(json|png|xml|html))");
    private static final Map<String, String> TYPES = Map.of(
            "json", "application/json; charset=utf-8", "png", "image/png",
            "xml", "text/xml; charset=utf-8", "html", "text/html; charset=utf-8");
    private static final String TEXT = "text/plain; charset=utf-8";

    private static AirportServer instance;

    private final Schedule schedule;
    private final List<String> crashReports = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    private AirportServer(Schedule schedule) {
        this.schedule = schedule;
    }

    /** Starts the server once per JVM; returns the running one, or starts it again after stop(). */
    public static synchronized AirportServer start() {
        try {
            if (instance == null) {
                instance = new AirportServer(new Schedule(DATA.resolve("schedule.csv")));
            }
            instance.listen();
            return instance;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("airport stub server did not start: " + e, e);
        }
    }

    /** Stops the server and releases the port. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The "error" fields received by POST /track.php, in order. */
    public List<String> crashReports() {
        return List.copyOf(crashReports);
    }

    /** Changes the status the service reports for that flight (spaces and case are ignored). */
    public void setStatus(String flightnumber, String status) {
        schedule.setStatus(flightnumber, status);
    }

    private synchronized void listen() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        SSLContext ssl = sslContext();
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "airport-stub");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    /** Default TLS context and key manager algorithm: the JDK's, or Conscrypt under Robolectric. */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher file = FILE.matcher(path);
            if (!method.equals(path.equals("/track.php") ? "POST" : "GET")) {
                send(ex, 405, TEXT, "method not allowed: " + method);
            } else if (path.equals("/track.php")) {
                String error = params(new String(ex.getRequestBody().readAllBytes(),
                        UTF_8)).get("error");
                if (error != null) {
                    crashReports.add(error);
                }
                send(ex, 200, TEXT, "OK");
            } else if (path.equals("/app/service")) {
                send(ex, 200, TYPES.get("xml"), service(params(ex.getRequestURI().getRawQuery())));
            } else if (file.matches() && Files.isRegularFile(DATA.resolve(file.group(1)))) {
                byte[] content = Files.readAllBytes(DATA.resolve(file.group(1)));
                send(ex, 200, TYPES.get(file.group(2)), content);
            } else {
                send(ex, 404, TEXT, "not found: " + path);
            }
        } catch (IllegalArgumentException | DateTimeException e) {
            send(ex, 400, TEXT, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, e.toString());
        } finally {
            ex.close();
        }
    }

    private String service(Map<String, String> q) throws IOException {
        switch (q.getOrDefault("type", "").toUpperCase(Locale.ROOT)) {
            case "SEARCH":
                return schedule.search(q);
            case "DESTINATIONS":
                return schedule.destinations();
            case "PROPERTIES":
                return Files.readString(DATA.resolve("properties.xml"), UTF_8);
            default:
                throw new IllegalArgumentException("unknown type: " + q.get("type"));
        }
    }

    /** Decodes form or query parameters as UTF-8; empty values count as absent. */
    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            if (!name.isEmpty() && !value.isEmpty()) {
                params.put(name, value);
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, String body)
            throws IOException {
        send(ex, code, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
