// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException: a new password shorter than
// 6 characters ("ERROR_WEAK_PASSWORD").
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
