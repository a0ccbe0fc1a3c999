// Stand-in for the licence host (license.example:8082, mapped to 127.0.0.1 by stubs/hosts):
// a sign-in stand-in that checks the settings passcode against the one it was started with, and a
// licence check that always refuses.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Binds one HTTP server per JVM on the fixed port, and later start calls only swap the passcode,
 * which each request reads. Empty or unparsable bodies count as an empty request, so the passcode
 * and device id read as empty strings.
 */
public class LicenceServer {
    public static final int PORT = 8082;
    private static LicenceServer running;

    private final HttpServer server;
    private volatile String passcode;

    private LicenceServer(String passcode) throws IOException {
        this.passcode = passcode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/easydata/passcode/check", this::passcode);
        server.createContext("/easydata/license/check", this::licence);
        server.start();
    }

    /** Starts the stand-in once per JVM, or gives it the new passcode. */
    public static synchronized LicenceServer start(String passcode) throws IOException {
        if (running == null) running = new LicenceServer(passcode);
        running.passcode = passcode;
        return running;
    }

    private void passcode(HttpExchange ex) throws IOException {
        JSONObject request = read(ex);
        boolean valid = passcode.equals(request.optString("passcode"));
        reply(ex, valid, valid ? "" : "Wrong passcode for device " + request.optString("id"));
    }

    private void licence(HttpExchange ex) throws IOException {
        reply(ex, false, "No licence for device " + read(ex).optString("id"));
    }

    private static JSONObject read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange ex, boolean valid, String message) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put("valid", valid).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
