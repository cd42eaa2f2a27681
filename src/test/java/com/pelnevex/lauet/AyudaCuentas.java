/*
 * Static helpers for the account tests; the private constructor blocks instances. The screen
 * helpers build a Robolectric activity and read back its fields, its dialogs and the activities it
 * starts, waiting with Entorno.esperar up to a given limit. tipoLocal opens and closes the local
 * database on each call. post sends url-encoded form fields to the address from Parametros.getUrl
 * and returns the reply body.
 */
package com.pelnevex.lauet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import control.Parametros;
import modelo.DataBaseLocal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: screens, the database stand-in, the other device's calls. */
final class AyudaCuentas {

    private AyudaCuentas() {
    }

    static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** The next screen the app started (from an activity or a service), within ms. */
    static Intent siguiente(Class<?> clase, long ms) {
        // A one-slot array lets the lambda hand back its match, because a lambda cannot assign a
        // local variable.
        final Intent[] encontrado = new Intent[1];
        Entorno.esperar(() -> {
            Intent i;
            // Drains the queue of started activities, so intents for other classes that come
            // before the match are consumed and lost to later calls.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) {
                    encontrado[0] = i;
                    return true;
                }
            return false;
        }, ms);
        assertTrue("no se abrio " + clase.getSimpleName(), encontrado[0] != null);
        return encontrado[0];
    }

    static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the one-button dialog (alerta_1_btn) that is showing, once it shows. */
    static String alerta(long ms) {
        // Polls until the latest dialog is showing and has a message, then reads it again; returns
        // null if none shows within ms.
        Entorno.esperar(() -> mensajeDe(ShadowDialog.getLatestDialog()) != null, ms);
        return mensajeDe(ShadowDialog.getLatestDialog());
    }

    private static String mensajeDe(Dialog d) {
        if (d == null || !d.isShowing()) return null;
        // Tries the app's own message view first, then the platform AlertDialog message id, so
        // both kinds of dialog can be read.
        TextView t = d.findViewById(R.id.lblMensaje);
        if (t == null) t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static int[] tipoLocal() {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        try {
            // The finally block closes the database even if getTipo throws.
            return db.getTipo();
        } finally {
            db.cerrar();
        }
    }

    /** A form POST to the web API, as another install of the app or the company's office sends it. */
    static String post(String endpoint, String... campos) {
        try {
            return enviar(endpoint, campos);
        } catch (Exception e) {
            // Wraps every checked failure as unchecked, including the IOException that
            // getInputStream raises on an error status, so tests can call post inline.
            throw new IllegalStateException(e);
        }
    }

    private static String enviar(String endpoint, String... campos) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        // campos are name/value pairs, and only the values are URL-encoded: post("x", "a", "b c")
        // sends a=b+c. An odd count throws ArrayIndexOutOfBoundsException at i + 1, which post
        // then wraps.
        for (int i = 0; i < campos.length; i += 2)
            cuerpo.append(i == 0 ? "" : "&").append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        // endpoint is appended to the base URL as is, so any separator between the two must come
        // from one side or the other.
        HttpURLConnection c = (HttpURLConnection) new URL(Parametros.getUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // InputStream.transferTo needs Java 9 or later.
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }
}
