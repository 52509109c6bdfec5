package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-ins for the control and stats servers, which can't be had here. The control server (HTTPS,
 * 127.0.0.1:443, with the key of the keystore that javax.net.ssl.trustStore names) answers each POST
 * with the switches that the settings file holds for the posted channel "ch", or result "1" for a
 * channel it does not hold. The stats server (HTTP, 127.0.0.1:80) prints and records each posted form.
 * stubs/hosts points control.example and stats.example here. Ports 80 and 443 need root.
 */
public class StubServers {
    /** The control server's settings: switches keyed by channel code, read at each request. */
    public static String controlFile = "stubs/control.json";
    /** Every form the stats server received, in order. */
    public static final List<Map<String, String>> stats = new CopyOnWriteArrayList<>();
    private static HttpsServer control;
    private static HttpServer statsServer;

    public static synchronized void start() throws Exception {
        if (control != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        control = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        control.setHttpsConfigurator(new HttpsConfigurator(ssl));
        control.createContext("/", exchange -> {
            String ch = form(exchange).get("ch");
            try {
                JSONObject switches = new JSONObject(new String(Files.readAllBytes(Paths.get(controlFile)), StandardCharsets.UTF_8));
                JSONObject answer = new JSONObject().put("result", switches.has(ch) ? "0" : "1");
                if (switches.has(ch)) {
                    answer.put("SwitchControl", switches.get(ch));
                }
                System.out.println("control server: ch=" + ch + " -> " + answer);
                reply(exchange, answer.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        control.start();
        statsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        statsServer.createContext("/", exchange -> {
            Map<String, String> form = form(exchange);
            stats.add(form);
            System.out.println("stats server: " + form);
            reply(exchange, "{\"result\":\"0\"}");
        });
        statsServer.start();
    }

    public static synchronized void stop() {
        control.stop(0);
        statsServer.stop(0);
        control = null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
