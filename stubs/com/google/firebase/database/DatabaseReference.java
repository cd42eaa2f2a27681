// Stand-in for the Firebase Realtime Database client (not served): a location in the in-memory tree
// (see FirebaseDatabase). Writes change the tree at once; their Task completes on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    // Ordered as ASCII, so keys made later sort after keys made earlier.
    private static final String CARACTERES = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom azar = new SecureRandom();
    private static long ultimoTiempo;
    private static final int[] ultimoAzar = new int[12];

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, segmentos(path, pathString));
    }

    /** A child with a new unique key: 8 characters of the time in ms, then 12 random ones (counted up within one ms). */
    public DatabaseReference push() {
        return child(nuevaClave());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    public Task<Void> setValue(Object value) {
        return db.escribir(Collections.singletonMap(path, value));
    }

    /** Each key is a path relative to this location ("a" or "a/b"); a null value removes it. One write. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> cambios = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            cambios.put(segmentos(path, e.getKey()), e.getValue());
        return db.escribir(cambios);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The full URL of this location, e.g. https://standin.firebaseio.com/ultimaPosicion/empresa. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(FirebaseDatabase.URL);
        for (String s : path)
            sb.append('/').append(s);
        return path.isEmpty() ? sb.append('/').toString() : sb.toString();
    }

    private static synchronized String nuevaClave() {
        long ahora = System.currentTimeMillis();
        boolean mismoMs = ahora == ultimoTiempo;
        ultimoTiempo = ahora;
        char[] clave = new char[20];
        for (int i = 7; i >= 0; i--) {
            clave[i] = CARACTERES.charAt((int) (ahora % 64));
            ahora /= 64;
        }
        if (!mismoMs) {
            for (int i = 0; i < 12; i++)
                ultimoAzar[i] = azar.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && ultimoAzar[i] == 63)
                ultimoAzar[i--] = 0;
            if (i >= 0)
                ultimoAzar[i]++;
        }
        for (int i = 0; i < 12; i++)
            clave[8 + i] = CARACTERES.charAt(ultimoAzar[i]);
        return new String(clave);
    }
}
