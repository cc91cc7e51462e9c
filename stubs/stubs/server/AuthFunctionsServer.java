/*
 * Stand-in for the auth functions server (auth-functions.example/Register_Auth_Action/*), which
 * can't be had. It works on the accounts of the sign-in stand-in (AccountStore) and answers a plain
 * result code, as BaseSignInActivity and its listeners read it: "100" done, "101" no account for
 * the e-mail, "103" not a valid e-mail address, "105" the e-mail is another account's (the codes'
 * meanings are worked out from the callers' messages). The mails it would send (password reset,
 * e-mail verification) are kept in a list instead.
 * - POST resetPassword {"email", "lang_id"}: a reset mail to the account of the e-mail;
 * - POST verifyEmail {"email", "lang_id"}: a verification mail to the signed-in user's e-mail;
 * - POST changeEmail {"email", "lang_id"}: the signed-in user's account takes the new e-mail (not
 *   verified yet) and a verification mail goes to it.
 * verifyEmail and changeEmail need "Authorization: Bearer <id token>"; without a usable one they
 * answer 401. Other paths: 404.
 */
package stubs.server;

import com.google.firebase.auth.internal.AccountStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AuthFunctionsServer implements HttpHandler {
    /** Each sent mail: {"type", "email", "lang_id"}. */
    private final List<JSONObject> mails = new ArrayList<>();

    public synchronized List<JSONObject> getMails() {
        return new ArrayList<>(mails);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = LocalServers.path(exchange);
        if (!action.startsWith("Register_Auth_Action/") || !exchange.getRequestMethod().equals("POST")) {
            LocalServers.answer(exchange, 404, "");
            return;
        }
        action = action.substring("Register_Auth_Action/".length());
        JSONObject request;
        try {
            request = new JSONObject(LocalServers.readBody(exchange));
        } catch (JSONException e) {
            LocalServers.answer(exchange, 400, "");
            return;
        }
        String email = request.optString("email").trim();
        AccountStore store = LocalServers.accounts();
        synchronized (this) {
            switch (action) {
                case "resetPassword": {
                    JSONObject account = store.findByEmail(email);
                    LocalServers.answer(exchange, 200, !isValidEmail(email) ? "103" : account == null ? "101"
                            : send("resetPassword", account.optString("email"), request));
                    return;
                }
                case "verifyEmail": {
                    JSONObject account = LocalServers.account(exchange);
                    if (account == null) {
                        LocalServers.answer(exchange, 401, "");
                        return;
                    }
                    LocalServers.answer(exchange, 200, !isValidEmail(email) ? "103" : !email.equalsIgnoreCase(account.optString("email")) ? "101"
                            : send("verifyEmail", account.optString("email"), request));
                    return;
                }
                case "changeEmail": {
                    JSONObject account = LocalServers.account(exchange);
                    if (account == null) {
                        LocalServers.answer(exchange, 401, "");
                        return;
                    }
                    JSONObject owner = store.findByEmail(email);
                    if (!isValidEmail(email)) {
                        LocalServers.answer(exchange, 200, "103");
                    } else if (owner != null && !owner.optString("uid").equals(account.optString("uid"))) {
                        LocalServers.answer(exchange, 200, "105");
                    } else {
                        store.remove(account);
                        try {
                            account.put("email", email).put("emailVerified", false);
                        } catch (JSONException ignored) {
                        }
                        store.save(account);
                        LocalServers.answer(exchange, 200, send("verifyEmail", email, request));
                    }
                    return;
                }
                default:
                    LocalServers.answer(exchange, 404, "");
            }
        }
    }

    private String send(String type, String email, JSONObject request) {
        try {
            mails.add(new JSONObject().put("type", type).put("email", email).put("lang_id", request.opt("lang_id")));
        } catch (JSONException ignored) {
        }
        return "100";
    }

    private static boolean isValidEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
