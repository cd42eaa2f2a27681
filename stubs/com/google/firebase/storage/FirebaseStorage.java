// Stand-in for firebase-storage's FirebaseStorage: only getInstance(), which is all the app calls.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instancia = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instancia;
    }
}
