// Stand-in for the Firebase Realtime Database client (not served). The in-memory tree never cancels a
// listener, so no error is ever made; the class exists for the listeners' onCancelled signatures.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
