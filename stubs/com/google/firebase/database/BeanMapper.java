// Stand-in for the Firebase Realtime Database client (not served): turns what the app writes into the
// plain tree, and the plain tree into what the app asks for.
//  - Written: null, String, Boolean; whole numbers become Long and Float/Double become Double; maps keep
//    their keys (ServerValue.TIMESTAMP becomes the clock's milliseconds); lists become maps keyed
//    "0","1",...; any other object is a bean, written through its public getters (getUrlFoto -> "urlFoto",
//    getL1 -> "l1": the leading capitals lower-cased) and public fields. Null values and empty maps vanish.
//  - Read: String, Boolean/boolean, Integer/int, Long/long, Double/double, Float/float (numbers converted,
//    a Double truncated when a whole number is asked for), Map, List (from a map, in key order), Object
//    (the plain value), and beans: made with their no-argument constructor, each key set through the
//    setter of that property or a field of that name (any visibility); unknown keys are ignored.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BeanMapper {

    private BeanMapper() {
    }

    // ---- Java -> plain tree ----

    static Object aPlano(Object o, long ahora) {
        if (o == null || o instanceof String || o instanceof Boolean)
            return o;
        if (o instanceof Double || o instanceof Float)
            return ((Number) o).doubleValue();
        if (o instanceof Number)
            return ((Number) o).longValue();
        Map<String, Object> r = new HashMap<>();
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv")))
                return ahora;
            for (Map.Entry<?, ?> e : m.entrySet())
                poner(r, String.valueOf(e.getKey()), aPlano(e.getValue(), ahora));
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object v : (Collection<?>) o)
                poner(r, String.valueOf(i++), aPlano(v, ahora));
        } else {
            // Any other object lands here, enums included, and annotations such as @Exclude or
            // @PropertyName are not read; the real mapper writes an enum as its name and skips or
            // renames annotated members.
            for (Field f : o.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()))
                    poner(r, f.getName(), aPlano(leer(f, o), ahora));
            for (Method m : o.getClass().getMethods()) {
                String p = propiedadDeGetter(m);
                if (p != null)
                    poner(r, p, aPlano(invocar(m, o), ahora));
            }
        }
        return r.isEmpty() ? null : r;
    }

    private static void poner(Map<String, Object> r, String k, Object v) {
        if (v != null)
            r.put(k, v);
    }

    private static String propiedadDeGetter(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class)
            return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3)
            return nombre(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
            return nombre(n.substring(2));
        return null;
    }

    /** "UrlFoto" -> "urlFoto", "L1" -> "l1", "Id_taxista" -> "id_taxista". */
    private static String nombre(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++)
            c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    // ---- plain tree -> Java ----

    static Object copiar(Object v) {
        if (!(v instanceof Map))
            return v;
        Map<String, Object> r = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            r.put((String) e.getKey(), copiar(e.getValue()));
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> T deserializar(Object v, Class<T> clase) {
        return (T) convertir(v, clase);
    }

    private static Object convertir(Object v, Type tipo) {
        Class<?> c = crudo(tipo);
        if (v == null)
            return null;
        if (c == Object.class)
            return copiar(v);
        if (c == String.class) {
            if (v instanceof String)
                return v;
        } else if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean)
                return v;
        } else if (c == Integer.class || c == int.class || c == Long.class || c == long.class
                || c == Double.class || c == double.class || c == Float.class || c == float.class) {
            if (v instanceof Number)
                return numero((Number) v, c);
        } else if (Map.class.isAssignableFrom(c)) {
            if (v instanceof Map) {
                Map<String, Object> r = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                    r.put((String) e.getKey(), convertir(e.getValue(), argumento(tipo, 1)));
                return r;
            }
        } else if (Collection.class.isAssignableFrom(c)) {
            if (v instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) v;
                List<String> claves = new ArrayList<>();
                for (Object k : m.keySet())
                    claves.add((String) k);
                Collections.sort(claves, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return Query.compararClaves(a, b);
                    }
                });
                List<Object> r = new ArrayList<>();
                for (String k : claves)
                    r.add(convertir(m.get(k), argumento(tipo, 0)));
                return r;
            }
        } else if (v instanceof Map) {
            return bean((Map<?, ?>) v, c);
        }
        // The real mapper reports a failed conversion as a DatabaseException, whereas this stub
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("Can't convert object of type " + v.getClass().getName() + " to type " + c.getName());
    }

    private static Object numero(Number n, Class<?> c) {
        // A long outside the int range wraps around here, e.g. 4294967297 gives 1; the real mapper
        // throws a DatabaseException for a value out of the 32-bit range.
        if (c == Integer.class || c == int.class) return n.intValue();
        if (c == Long.class || c == long.class) return n.longValue();
        if (c == Float.class || c == float.class) return n.floatValue();
        return n.doubleValue();
    }

    private static Object bean(Map<?, ?> m, Class<?> c) {
        Object o;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            o = k.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Class " + c.getName() + " has no usable no-argument constructor", e);
        }
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String clave = (String) e.getKey();
            Method setter = setter(c, clave);
            Field campo = setter == null ? campo(c, clave) : null;
            try {
                if (setter != null) {
                    Object v = convertir(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive())
                        setter.invoke(o, v);
                } else if (campo != null) {
                    Object v = convertir(e.getValue(), campo.getGenericType());
                    campo.setAccessible(true);
                    if (v != null || !campo.getType().isPrimitive())
                        campo.set(o, v);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Can't set " + clave + " on " + c.getName(), ex);
            }
        }
        return o;
    }

    private static Method setter(Class<?> c, String clave) {
        for (Method m : c.getMethods())
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && nombre(m.getName().substring(3)).equals(clave))
                return m;
        return null;
    }

    private static Field campo(Class<?> c, String clave) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && (f.getName().equals(clave) || nombre(f.getName()).equals(clave)))
                    return f;
        return null;
    }

    private static Class<?> crudo(Type t) {
        if (t instanceof Class)
            return (Class<?>) t;
        if (t instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) t).getRawType();
        return Object.class;
    }

    private static Type argumento(Type t, int i) {
        if (t instanceof ParameterizedType)
            return ((ParameterizedType) t).getActualTypeArguments()[i];
        return Object.class;
    }

    private static Object leer(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object invocar(Method m, Object o) {
        try {
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't read " + m.getName() + " of " + o.getClass().getName(), e);
        }
    }
}
