package app.signin;

import auth.w_2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import pe.l_2;

import s3.o_2;

import t3.m_2;

/**
 * POST to change-email. The body is the JSON built by sendChangeEmailRequest.
 */
final class ChangeEmailRequest extends m_2 {

    private final ChangeEmailCallback callback;
    private final l_2<w_2> task;

    ChangeEmailRequest(ChangeEmailCallback callback, int method, String url, o_2.b_2<String> listener, o_2.a_2 error, l_2<w_2> task) {
        super(method, url, listener, error);
        this.callback = callback;
        this.task = task;
    }

    @Override
    public byte[] r() {
        return callback.requestBody == null ? null : callback.requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> v() {
        Map<String, String> headers = new HashMap<>();
        // The bearer token comes from the task passed in at construction.
        headers.put("Authorization", "Bearer " + task.p().c());
        return headers;
    }

    @Override
    public String s() {
        return "application/json; charset=utf-8";
    }
}
