// Stand-in for Firebase Auth's FirebaseAuth: e-mail/password accounts kept in memory for the process
// (e-mail -> FirebaseUser), the signed-in user, and auth-state listeners. Every task completes, and
// every listener is called, on the main looper, as with the real SDK.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instancia = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Random azar = new Random();
    static final Map<String, FirebaseUser> cuentas = new HashMap<>();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held only in memory, so each new process starts signed out, unlike the SDK, which keeps the
     * signed-in user across app restarts.
     */
    private FirebaseUser usuarioActual;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    public FirebaseUser getCurrentUser() {
        return usuarioActual;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, final String password) {
        // A null e-mail throws NullPointerException here, and an empty one only fails the task as
        // badly formatted; the SDK's call throws IllegalArgumentException for either before it
        // makes a task.
        final String clave = email.toLowerCase(Locale.ROOT);
        return tarea(() -> {
            validarEmail(clave);
            if (password == null || password.length() < 6)
                throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]");
            if (cuentas.containsKey(clave))
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            FirebaseUser usuario = new FirebaseUser(nuevoUid(), clave, password);
            cuentas.put(clave, usuario);
            return entrar(usuario);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, final String password) {
        final String clave = email.toLowerCase(Locale.ROOT);
        return tarea(() -> {
            validarEmail(clave);
            FirebaseUser usuario = cuentas.get(clave);
            if (usuario == null)
                throw FirebaseUser.noEncontrado();
            if (!usuario.password.equals(password))
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.");
            return entrar(usuario);
        });
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        final String clave = email.toLowerCase(Locale.ROOT);
        return tarea(() -> {
            validarEmail(clave);
            final List<String> metodos = cuentas.containsKey(clave)
                    ? Collections.singletonList("password") : Collections.<String>emptyList();
            return () -> metodos;
        });
    }

    public void signOut() {
        if (usuarioActual != null) {
            usuarioActual = null;
            avisar();
        }
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        enMain(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Called by FirebaseUser.delete() when the deleted account is the signed-in one. */
    void salirSiEs(FirebaseUser usuario) {
        if (usuarioActual == usuario)
            signOut();
    }

    private AuthResult entrar(final FirebaseUser usuario) {
        usuarioActual = usuario;
        avisar();
        return () -> usuario;
    }

    private void avisar() {
        for (final AuthStateListener listener : new ArrayList<>(listeners))
            enMain(() -> listener.onAuthStateChanged(this));
    }

    private static void validarEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (!EMAIL.matcher(email).matches())
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
    }

    private static String nuevoUid() {
        String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++)
            uid.append(letras.charAt(azar.nextInt(letras.length())));
        return uid.toString();
    }

    private static void enMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A task that runs the work on the main looper and completes with its result or exception. */
    static <T> Task<T> tarea(final Callable<T> trabajo) {
        // The work never leaves the process, so no task here fails for lack of network or too many
        // attempts, as the SDK's tasks can.
        final TaskCompletionSource<T> fuente = new TaskCompletionSource<>();
        enMain(() -> {
            try {
                fuente.setResult(trabajo.call());
            } catch (Exception e) {
                fuente.setException(e);
            }
        });
        return fuente.getTask();
    }
}
