// Stand-in for the Firebase Realtime Database client (not served): a path of the in-memory tree plus an
// optional order (orderByChild / orderByKey) and filter (equalTo / startAt). Children are ordered as the
// real database orders them: by key (32-bit integer keys first, numerically, then the others as text), or
// by a child's value (missing, false, true, numbers, text, objects; ties by key).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    static final String CLAVE = "$key";
    static final List<String> CONECTADO = Arrays.asList(".info", "connected");

    final FirebaseDatabase db;
    final List<String> path;
    final String orden;      // null (plain reference), CLAVE, or a child path
    final boolean conInicio;
    final Object inicio;
    final boolean conIgual;
    final Object igual;

    Query(FirebaseDatabase db, List<String> path, String orden, boolean conInicio, Object inicio, boolean conIgual, Object igual) {
        this.db = db;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.orden = orden;
        this.conInicio = conInicio;
        this.inicio = inicio;
        this.conIgual = conIgual;
        this.igual = igual;
    }

    public Query orderByChild(String path) {
        // A second orderBy call simply replaces the order in this stub; the real client throws
        // IllegalArgumentException when orderBy methods are combined.
        return new Query(db, this.path, path, conInicio, inicio, conIgual, igual);
    }

    public Query orderByKey() {
        return new Query(db, path, CLAVE, conInicio, inicio, conIgual, igual);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orden, conInicio, inicio, true, value);
    }

    public Query equalTo(double value) {
        return new Query(db, path, orden, conInicio, inicio, true, value);
    }

    public Query startAt(double value) {
        return new Query(db, path, orden, true, value, conIgual, igual);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.agregar(new FirebaseDatabase.Registro(this, listener, null, false));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.agregar(new FirebaseDatabase.Registro(this, null, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.agregar(new FirebaseDatabase.Registro(this, listener, null, true));
    }

    public void removeEventListener(ValueEventListener listener) {
        db.quitar(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.quitar(this, listener);
    }

    // ---- internals ----

    boolean esSimple() {
        return orden == null && !conInicio && !conIgual;
    }

    boolean mismaConsulta(Query q) {
        return Objects.equals(orden, q.orden) && conInicio == q.conInicio && Objects.equals(inicio, q.inicio)
                && conIgual == q.conIgual && Objects.equals(igual, q.igual);
    }

    /** What a listener on this query sees of a node: a copy, with only the children that pass the filter. */
    Object vista(Object nodo) {
        if (!conInicio && !conIgual)
            return BeanMapper.copiar(nodo);
        if (!(nodo instanceof Map))
            return null;
        Map<String, Object> filtrado = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) nodo).entrySet()) {
            String k = (String) e.getKey();
            Object v = valorDeOrden(k, e.getValue());
            // When both equalTo and startAt are set, equalTo alone decides here; the real client
            // refuses that combination with IllegalArgumentException.
            Object limite = conIgual ? igual : inicio;
            // Under orderByKey a numeric limit is compared as text, so startAt(5) compares keys
            // with "5.0"; the real client rejects a non-string limit with orderByKey when the
            // query is built.
            int c = CLAVE.equals(orden) ? compararClaves(k, String.valueOf(limite)) : compararValores(v, limite);
            if (conIgual ? c == 0 : c >= 0)
                filtrado.put(k, BeanMapper.copiar(e.getValue()));
        }
        return filtrado.isEmpty() ? null : filtrado;
    }

    /** The keys of a node's children in this query's order. */
    List<String> ordenar(final Map<?, ?> nodo) {
        List<String> claves = new ArrayList<>();
        for (Object k : nodo.keySet())
            claves.add((String) k);
        Collections.sort(claves, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orden != null && !CLAVE.equals(orden)) {
                    int c = compararValores(valorDeOrden(a, nodo.get(a)), valorDeOrden(b, nodo.get(b)));
                    if (c != 0)
                        return c;
                }
                return compararClaves(a, b);
            }
        });
        return claves;
    }

    private Object valorDeOrden(String clave, Object hijo) {
        if (orden == null || CLAVE.equals(orden))
            return clave;
        Object v = hijo;
        for (String s : segmentos(Collections.<String>emptyList(), orden))
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        return v;
    }

    static int compararClaves(String a, String b) {
        Integer ia = entero(a), ib = entero(b);
        if (ia != null && ib != null)
            return ia.compareTo(ib);
        if (ia != null)
            return -1;
        if (ib != null)
            return 1;
        return a.compareTo(b);
    }

    private static Integer entero(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int compararValores(Object a, Object b) {
        int ra = rango(a), rb = rango(b);
        if (ra != rb)
            return ra < rb ? -1 : 1;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rango(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static List<String> segmentos(List<String> base, String path) {
        List<String> r = new ArrayList<>(base);
        for (String s : path.split("/"))
            if (!s.isEmpty())
                r.add(s);
        return r;
    }

    static boolean prefijo(List<String> corto, List<String> largo) {
        return corto.size() <= largo.size() && largo.subList(0, corto.size()).equals(corto);
    }
}
