/*
 * StringRequest used for the change-email call. It sends the callback's JSON body as UTF-8 and
 * adds a bearer Authorization header from the token task.
 */
package app.signin;

import com.google.firebase.auth.GetTokenResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

final class ChangeEmailRequest extends StringRequest {

    private final ChangeEmailCallback callback;
    private final Task<GetTokenResult> task;

    ChangeEmailRequest(ChangeEmailCallback callback, int method, String url, Response.Listener<String> listener, Response.ErrorListener error, Task<GetTokenResult> task) {
        super(method, url, listener, error);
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
        // The request is built only after the token task succeeded, so getResult returns the
        // refreshed token here.
        headers.put("Authorization", "Bearer " + task.getResult().getToken());
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
