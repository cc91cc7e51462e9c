/*
 * Stand-in for the app's functions server (functions.example), which can't be had:
 * - POST change_username {"username"} with "Authorization: Bearer <id token>" (401 without a
 *   usable one): the user names are kept here, one per user, and the answer is {"success":true}
 *   or {"success":false,"error":{"code":N}} as EditNameDialog reads it: 101 the name is another
 *   user's, 103 not a valid name (three or more of a-z, 0-9 and _, the app's own rule). The app
 *   also knows a code 102, whose meaning its callers don't show; it is never answered here.
 * - POST validate_purchase: the purchase validation server; it always refuses (403), so no
 *   purchase is taken as validated.
 * Other paths: 404.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FunctionsServer implements HttpHandler {
    /** User name of each user (uid). */
    private final Map<String, String> usernames = new HashMap<>();

    public synchronized String getUsername(String uid) {
        return usernames.get(uid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LocalServers.path(exchange);
        if (!exchange.getRequestMethod().equals("POST")) {
            LocalServers.answer(exchange, 404, "");
        } else if (path.equals("change_username")) {
            changeUsername(exchange);
        } else if (path.equals("validate_purchase")) {
            LocalServers.answer(exchange, 403, "{\"valid\":false}");
        } else {
            LocalServers.answer(exchange, 404, "");
        }
    }

    private void changeUsername(HttpExchange exchange) throws IOException {
        JSONObject account = LocalServers.account(exchange);
        if (account == null) {
            LocalServers.answer(exchange, 401, "");
            return;
        }
        String uid = account.optString("uid");
        String username;
        try {
            username = new JSONObject(LocalServers.readBody(exchange)).optString("username");
        } catch (JSONException e) {
            LocalServers.answer(exchange, 400, "");
            return;
        }
        int error = 0;
        synchronized (this) {
            if (!username.matches("[a-z0-9_]{3,}")) {
                error = 103;
            } else if (usernames.containsValue(username) && !username.equals(usernames.get(uid))) {
                error = 101;
            } else {
                usernames.put(uid, username);
            }
        }
        LocalServers.answer(exchange, 200, error == 0 ? "{\"success\":true}"
                : "{\"success\":false,\"error\":{\"code\":" + error + "}}");
    }
}
