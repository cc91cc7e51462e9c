/*
 * Exception base that passes the message to BaseException, then rejects a null or empty code; the
 * code is not stored.
 */
package auth;

import com.google.android.gms.common.internal.Preconditions;

import errors.BaseException;

public class AuthCredentialBase extends BaseException {
    public AuthCredentialBase(
            String code,
            String message) {
        super(message);
        Preconditions.checkNotEmpty(code);
    }
}
