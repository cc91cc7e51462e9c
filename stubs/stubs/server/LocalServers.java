/*
 * Stand-in for the app's HTTP servers, which can't be had (auth-functions.example,
 * functions.example, getcountry.example, invite.example and the course content host): one JDK
 * HttpServer on 127.0.0.1, on a free port, answers for each of them under its own path. start()
 * sets the system properties the app reads the servers' base addresses from (AppUtils.serverUrl):
 * auth.functions.base.url, functions.base.url, getcountry.base.url, invite.base.url and
 * content.base.url. Runs and tests call it before the app makes its first request.
 */
package stubs.server;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.internal.AccountStore;
import com.google.firebase.auth.internal.TokenClaims;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LocalServers {
    private static final String[][] HOSTS = {
            {"auth.functions.base.url", "/auth-functions/"},
            {"functions.base.url", "/functions/"},
            {"getcountry.base.url", "/getcountry/"},
            {"invite.base.url", "/invite/"},
            {"content.base.url", "/content/"}};

    private static HttpServer server;
    private static AuthFunctionsServer authFunctions;
    private static FunctionsServer functions;
    private static InviteServer invite;

    private LocalServers() {
    }

    /**
     * Starts the servers (once) and points the app at them; returns the servers' base address.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            authFunctions = new AuthFunctionsServer();
            functions = new FunctionsServer();
            invite = new InviteServer();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/auth-functions/", authFunctions);
            server.createContext("/functions/", functions);
            server.createContext("/getcountry/", new CountryServer());
            server.createContext("/invite/", invite);
            server.createContext("/content/", new ContentServer());
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "local-servers");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String[] host : HOSTS) {
            System.setProperty(host[0], base + host[1]);
        }
        return base;
    }

    /**
     * Stops the servers; the app goes back to the addresses it names.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            for (String[] host : HOSTS) {
                System.clearProperty(host[0]);
            }
        }
    }

    public static AuthFunctionsServer authFunctions() {
        return authFunctions;
    }

    public static FunctionsServer functions() {
        return functions;
    }

    public static InviteServer invite() {
        return invite;
    }

    /** The part of the request path below the server's own path. */
    static String path(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
        }
        return body.toString("UTF-8");
    }

    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The sign-in stand-in's account of the request's "Authorization: Bearer &lt;id token&gt;"; null
     * without a token, with one that has run out, or when the account is gone.
     */
    static JSONObject account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        try {
            Map<String, Object> claims = TokenClaims.parse(header.substring(7));
            Object exp = claims.get("exp");
            if (!(exp instanceof Number) || ((Number) exp).longValue() * 1000 < System.currentTimeMillis()) return null;
            return accounts().findByUid(String.valueOf(claims.get("sub")));
        } catch (Exception e) {
            return null;
        }
    }

    static AccountStore accounts() {
        return new AccountStore(FirebaseApp.getInstance());
    }
}
