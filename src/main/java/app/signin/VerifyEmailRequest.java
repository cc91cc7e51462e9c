package app.signin;

import auth.w_2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import pe.l_2;

import s3.o_2;

import t3.m_2;

/**
 * POST to verify-email. The body is the JSON string built by requestEmailVerification.
 */
final class VerifyEmailRequest extends m_2 {

    private final EmailVerifyCallback callback;
    private final l_2<w_2> task;

    VerifyEmailRequest(EmailVerifyCallback callback, int method, String url, o_2.b_2<String> listener,
                              o_2.a_2 errorListener, l_2<w_2> task) {
        super(method, url, listener, errorListener);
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
        // Header value: "Bearer " followed by c() of the task's p(). It is read each time headers
        // are requested.
        headers.put("Authorization", "Bearer " + task.p().c());
        return headers;
    }

    @Override
    public String s() {
        return "application/json; charset=utf-8";
    }
}
