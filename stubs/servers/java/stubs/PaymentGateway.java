// Stand-in for the payment gateway the card-reader SDK logs in to (reached through the SDK's own
// URLConnectionImpl): an HTTP server on 127.0.0.1 at a free port that checks a user name and
// password (POST /login, JSON {"username", "password"}) against the accounts it was started with;
// any other method on /login is refused with 405 and no body.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PaymentGateway {
    private final Map<String, String> accounts;
    private final HttpServer server;

    private PaymentGateway(Map<String, String> accounts) throws IOException {
        this.accounts = new HashMap<String, String>(accounts);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", this::login);
        server.start();
    }

    /** Starts a gateway knowing the given accounts (user name to password). */
    public static PaymentGateway start(Map<String, String> accounts) throws IOException {
        return new PaymentGateway(accounts);
    }

    /** The address to type as the Ingenico URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        String user = "", password = null;
        try (InputStream in = ex.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            user = request.optString("username");
            password = request.optString("password");
        } catch (JSONException e) {
            // an unreadable request logs no one in
        }
        boolean valid = "POST".equals(ex.getRequestMethod()) && password != null && password.equals(accounts.get(user));
        byte[] body;
        try {
            body = (valid ? new JSONObject().put("username", user)
                    : new JSONObject().put("error", "Wrong user name or password")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(valid ? 200 : 401, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
