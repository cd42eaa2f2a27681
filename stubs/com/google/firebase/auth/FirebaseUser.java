// Stand-in for Firebase Auth's FirebaseUser: one in-memory e-mail/password account (uid, e-mail,
// password, display name). updateProfile, delete and reload fail with "ERROR_USER_NOT_FOUND" once
// the account has been deleted.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    private String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        return FirebaseAuth.tarea(() -> {
            existe();
            // Always overwrites the name, so a request built without setDisplayName clears it in
            // this stub; the real updateProfile leaves a field that was never set unchanged.
            displayName = request.displayName;
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.tarea(() -> {
            existe();
            FirebaseAuth.cuentas.remove(email);
            FirebaseAuth.getInstance().salirSiEs(this);
            return null;
        });
    }

    public Task<Void> reload() {
        return FirebaseAuth.tarea(() -> {
            existe();
            return null;
        });
    }

    private void existe() throws FirebaseAuthInvalidUserException {
        if (FirebaseAuth.cuentas.get(email) != this)
            throw noEncontrado();
    }

    static FirebaseAuthInvalidUserException noEncontrado() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }
}
