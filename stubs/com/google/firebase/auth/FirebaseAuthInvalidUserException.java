// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: the account does not exist
// ("ERROR_USER_NOT_FOUND") or can't be used.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
