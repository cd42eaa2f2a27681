// Stand-in for the Firebase Realtime Database client (not served by any registry we reach): one
// in-memory JSON-like tree per process (maps of maps with Long/Double/Boolean/String leaves), shared by
// every reference. Writes apply at once to the tree; listeners are told on the main looper, never inside
// the write, and a write's Task completes there too, after its events (while offline, once online again).
// ".info/connected" is true at start and follows goOffline()/goOnline(); as with the real client, going
// online again takes a moment: the connection comes back on the main looper, unless goOffline came first.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    static final String URL = "https://standin.firebaseio.com";

    private static FirebaseDatabase instancia;

    private final Map<String, Object> raiz = new HashMap<>();
    private final List<Registro> registros = new ArrayList<>();
    private final List<TaskCompletionSource<Void>> pendientes = new ArrayList<>();
    private boolean conectado = true, reconectando;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instancia == null)
            instancia = new FirebaseDatabase();
        else if (instancia.reconectando)
            publicar(instancia::conectar);   // in case the looper it was posted to has been reset since
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.segmentos(Collections.<String>emptyList(), path));
    }

    public void goOnline() {
        synchronized (this) {
            if (conectado || reconectando)
                return;
            reconectando = true;
        }
        publicar(this::conectar);
    }

    private void conectar() {
        List<TaskCompletionSource<Void>> listas;
        synchronized (this) {
            if (!reconectando)
                return;
            reconectando = false;
            conectado = true;
            avisar(Collections.singletonList(Query.CONECTADO));
            listas = new ArrayList<>(pendientes);
            pendientes.clear();
        }
        for (TaskCompletionSource<Void> tcs : listas)
            completar(tcs);
    }

    public void goOffline() {
        synchronized (this) {
            reconectando = false;
            if (!conectado)
                return;
            conectado = false;
            avisar(Collections.singletonList(Query.CONECTADO));
        }
    }

    // ---- internals used by the other classes of this package ----

    /** Applies every (path, Java value) pair as one write, tells the listeners, returns the write's Task. */
    Task<Void> escribir(Map<List<String>, Object> cambios) {
        long ahora = System.currentTimeMillis();
        Map<List<String>, Object> planos = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : cambios.entrySet())
            planos.put(e.getKey(), BeanMapper.aPlano(e.getValue(), ahora));
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : planos.entrySet())
                poner(e.getKey(), e.getValue());
            avisar(new ArrayList<>(planos.keySet()));
        }
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        completar(tcs);
        return tcs.getTask();
    }

    /** The write is acknowledged on the main looper, or when the database is online again. */
    private void completar(final TaskCompletionSource<Void> tcs) {
        publicar(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!conectado) {
                        pendientes.add(tcs);
                        return;
                    }
                }
                tcs.setResult(null);
            }
        });
    }

    /** The live node at a path (not a copy), or null. */
    synchronized Object leer(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            Map<String, Object> info = new HashMap<>();
            info.put("connected", conectado);
            return path.size() == 1 ? info : path.size() == 2 ? info.get(path.get(1)) : null;
        }
        Object nodo = raiz;
        for (String s : path) {
            if (!(nodo instanceof Map))
                return null;
            nodo = ((Map<?, ?>) nodo).get(s);
        }
        return nodo;
    }

    @SuppressWarnings("unchecked")
    private void poner(List<String> path, Object valor) {
        if (path.isEmpty()) {
            raiz.clear();
            if (valor instanceof Map)
                raiz.putAll((Map<String, Object>) valor);
            return;
        }
        List<Map<String, Object>> cadena = new ArrayList<>();
        Map<String, Object> nodo = raiz;
        for (int i = 0; i < path.size() - 1; i++) {
            cadena.add(nodo);
            Object hijo = nodo.get(path.get(i));
            if (!(hijo instanceof Map)) {
                if (valor == null)
                    return;
                hijo = new HashMap<String, Object>();
                nodo.put(path.get(i), hijo);
            }
            nodo = (Map<String, Object>) hijo;
        }
        String ultimo = path.get(path.size() - 1);
        if (valor == null)
            nodo.remove(ultimo);
        else
            nodo.put(ultimo, valor);
        // A node left without children no longer exists.
        for (int i = cadena.size() - 1; i >= 0 && nodo.isEmpty(); i--) {
            cadena.get(i).remove(path.get(i));
            nodo = cadena.get(i);
        }
    }

    synchronized void agregar(Registro r) {
        r.actualizar(true);
        if (!r.unaVez)
            registros.add(r);
    }

    synchronized void quitar(Query q, Object listener) {
        if (listener == null)
            throw new NullPointerException("listener must not be null");
        for (int i = registros.size() - 1; i >= 0; i--) {
            Registro r = registros.get(i);
            // Through the plain reference: every listener at that path, also those added through a query.
            if (r.listener() == listener && r.query.path.equals(q.path) && (q.esSimple() || r.query.mismaConsulta(q))) {
                r.activo = false;
                registros.remove(i);
            }
        }
    }

    /** Recomputes what each listener above or below the changed paths sees, and posts the differences. */
    private void avisar(List<List<String>> cambiados) {
        for (Registro r : new ArrayList<>(registros)) {
            for (List<String> p : cambiados) {
                if (Query.prefijo(r.query.path, p) || Query.prefijo(p, r.query.path)) {
                    r.actualizar(false);
                    break;
                }
            }
        }
    }

    static void publicar(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One listener attached to a path or query; keeps what it last saw so only differences are told. */
    static final class Registro {
        final Query query;
        final ValueEventListener valor;
        final ChildEventListener hijos;
        final boolean unaVez;
        volatile boolean activo = true;
        private Object visto;
        private LinkedHashMap<String, Object> hijosVistos = new LinkedHashMap<>();

        Registro(Query query, ValueEventListener valor, ChildEventListener hijos, boolean unaVez) {
            this.query = query;
            this.valor = valor;
            this.hijos = hijos;
            this.unaVez = unaVez;
        }

        Object listener() {
            return valor != null ? valor : hijos;
        }

        /** Called with the database lock held. */
        void actualizar(boolean inicial) {
            final Object vista = query.vista(query.db.leer(query.path));
            if (valor != null) {
                if (!inicial && Objects.equals(visto, vista))
                    return;
                visto = vista;
                final DataSnapshot snap = new DataSnapshot(query.getRef(), vista, query);
                publicar(new Runnable() {
                    @Override
                    public void run() {
                        if (activo)
                            valor.onDataChange(snap);
                    }
                });
                return;
            }
            LinkedHashMap<String, Object> nuevos = new LinkedHashMap<>();
            if (vista instanceof Map)
                for (String k : query.ordenar((Map<?, ?>) vista))
                    nuevos.put(k, ((Map<?, ?>) vista).get(k));
            final List<Runnable> eventos = new ArrayList<>();
            for (final Map.Entry<String, Object> e : hijosVistos.entrySet()) {
                if (!nuevos.containsKey(e.getKey())) {
                    final DataSnapshot snap = hijo(e.getKey(), e.getValue());
                    eventos.add(new Runnable() {
                        public void run() { hijos.onChildRemoved(snap); }
                    });
                }
            }
            List<String> comunesAntes = new ArrayList<>(hijosVistos.keySet());
            comunesAntes.retainAll(nuevos.keySet());
            List<String> comunesAhora = new ArrayList<>(nuevos.keySet());
            comunesAhora.retainAll(hijosVistos.keySet());
            String previo = null;
            List<Runnable> cambios = new ArrayList<>();
            for (Map.Entry<String, Object> e : nuevos.entrySet()) {
                final String k = e.getKey();
                final String anterior = previo;
                final DataSnapshot snap = hijo(k, e.getValue());
                if (!hijosVistos.containsKey(k)) {
                    eventos.add(new Runnable() {
                        public void run() { hijos.onChildAdded(snap, anterior); }
                    });
                } else if (!Objects.equals(hijosVistos.get(k), e.getValue())) {
                    if (comunesAntes.indexOf(k) != comunesAhora.indexOf(k)) {
                        cambios.add(new Runnable() {
                            public void run() { hijos.onChildMoved(snap, anterior); }
                        });
                    }
                    cambios.add(new Runnable() {
                        public void run() { hijos.onChildChanged(snap, anterior); }
                    });
                }
                previo = k;
            }
            eventos.addAll(cambios);
            hijosVistos = nuevos;
            if (eventos.isEmpty())
                return;
            publicar(new Runnable() {
                @Override
                public void run() {
                    for (Runnable ev : eventos) {
                        if (!activo)
                            return;
                        ev.run();
                    }
                }
            });
        }

        private DataSnapshot hijo(String k, Object v) {
            return new DataSnapshot(query.getRef().child(k), v, null);
        }
    }
}
