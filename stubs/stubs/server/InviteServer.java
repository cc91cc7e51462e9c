/*
 * Stand-in for the invite link host (invite.example, the app's dynamic-link domain), which can't be
 * had. It follows the links as the link service does: a short link (built on the device by the
 * Dynamic Links stand-in, which keeps the long link under it in shared preferences
 * "firebase_dynamic_links") redirects to its long link, a long link (/?link=<deep link>&...) to its
 * deep link; the deep link itself (/?invitedby=<uid>) is counted for the inviting user and answered
 * with a plain page. Anything else: 404.
 */
package stubs.server;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class InviteServer implements HttpHandler {
    /** How often each user's invite link was opened. */
    private final Map<String, Integer> opened = new HashMap<>();

    public synchronized int getOpenCount(String uid) {
        Integer count = opened.get(uid);
        return count == null ? 0 : count;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LocalServers.path(exchange);
        Uri request = Uri.parse(System.getProperty("invite.base.url", "").replaceAll("/+$", "") + "/"
                + path + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
        String longLink = path.isEmpty() ? null : FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_dynamic_links", Context.MODE_PRIVATE).getString(request.toString(), null);
        String link = request.getQueryParameter("link");
        String inviter = request.getQueryParameter("invitedby");
        if (longLink != null || (path.isEmpty() && link != null)) {
            exchange.getResponseHeaders().set("Location", longLink != null ? longLink : link);
            LocalServers.answer(exchange, 302, "");
        } else if (path.isEmpty() && inviter != null) {
            synchronized (this) {
                opened.put(inviter, getOpenCount(inviter) + 1);
            }
            LocalServers.answer(exchange, 200, "text/html; charset=utf-8",
                    ("<html><body>Invited by " + android.text.Html.escapeHtml(inviter) + "</body></html>").getBytes("UTF-8"));
        } else {
            LocalServers.answer(exchange, 404, "");
        }
    }
}
