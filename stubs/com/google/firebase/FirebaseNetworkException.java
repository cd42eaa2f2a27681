// Stand-in for Firebase's com.google.firebase.FirebaseNetworkException (firebase-common): the error a
// Firebase task fails with when the server can't be reached. The in-memory stand-ins never raise it.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
