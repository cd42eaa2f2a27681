// Stand-in for Firebase Auth's FirebaseAuthException: a failed auth call with its error code
// (e.g. "ERROR_USER_NOT_FOUND", "ERROR_WRONG_PASSWORD", "ERROR_USER_DISABLED").
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
