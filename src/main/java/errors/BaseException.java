package errors;

/**
 * Base of the sign-in errors. The message is the text that BaseSignInActivity matches on.
 */
public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}
