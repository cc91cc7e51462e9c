/*
 * Base for phone-verification listeners. Subclasses must handle completion and failure, while
 * code-sent does nothing by default and the auto-retrieval timeout only logs an error through the
 * shared static logger.
 */
package auth;

import errors.BaseException;
import com.google.android.gms.common.logging.Logger;

public abstract class PhoneAuthCallbacks {
    public static final Logger logger = new Logger("PhoneAuthProvider");

    public abstract void onVerificationCompleted(com.google.firebase.auth.PhoneAuthCredential credential);

    public abstract void onVerificationFailed(BaseException exception);

    /**
     * Empty by default; override it to receive the verification id and the resend token.
     */
    public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
    }

    public void onCodeAutoRetrievalTimeOut(String verificationId) {
        logger.e("Sms auto retrieval timed-out.");
    }
}
