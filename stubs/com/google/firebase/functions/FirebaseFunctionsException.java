/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctionsException (firebase-functions),
 * which no registry serves: the error a callable function fails with.
 */
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        PERMISSION_DENIED,
        UNAVAILABLE
    }

    private final Code code;
    private final Object details;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
