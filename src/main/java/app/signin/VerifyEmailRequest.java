/*
 * StringRequest used for the email verification call. It sends EmailVerifyCallback's JSON body as
 * UTF-8 with a bearer Authorization header taken from the refreshed token.
 */
package app.signin;

import com.google.firebase.auth.GetTokenResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

final class VerifyEmailRequest extends StringRequest {

    private final EmailVerifyCallback callback;
    private final Task<GetTokenResult> task;

    VerifyEmailRequest(EmailVerifyCallback callback, int method, String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener, Task<GetTokenResult> task) {
        super(method, url, listener, errorListener);
        this.callback = callback;
        this.task = task;
    }

    @Override
    public byte[] getBody() {
        return callback.requestBody == null ? null : callback.requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Only built after the token task succeeded, so getResult returns the refreshed token.
        headers.put("Authorization", "Bearer " + task.getResult().getToken());
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
