// Stand-in for the Firebase Realtime Database client (not served): an immutable copy of a node of the
// in-memory tree as one listener saw it. getValue() gives the plain tree (HashMap / Long / Double /
// String / Boolean, or null); getValue(Class) maps it onto a bean or a boxed type (see BeanMapper).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object valor;
    private final Query orden;   // orders getChildren(); null means by key

    DataSnapshot(DatabaseReference ref, Object valor, Query orden) {
        this.ref = ref;
        this.valor = valor;
        this.orden = orden;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return BeanMapper.copiar(valor);
    }

    public <T> T getValue(Class<T> valueType) {
        return BeanMapper.deserializar(valor, valueType);
    }

    /** The snapshot of a child ("a" or "a/b"); its value is null when there is no such child. */
    public DataSnapshot child(String path) {
        Object v = valor;
        for (String s : Query.segmentos(Collections.<String>emptyList(), path))
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        return new DataSnapshot(ref.child(path), v, null);
    }

    public long getChildrenCount() {
        return valor instanceof Map ? ((Map<?, ?>) valor).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        if (valor instanceof Map) {
            Map<?, ?> mapa = (Map<?, ?>) valor;
            Query q = orden != null ? orden : ref;
            for (String k : q.ordenar(mapa))
                hijos.add(new DataSnapshot(ref.child(k), mapa.get(k), null));
        }
        return hijos;
    }
}
