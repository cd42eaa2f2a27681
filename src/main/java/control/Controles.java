package control;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class Controles {

    private static boolean dibujarLineas;

    /**
     * Called before each request to the company's server. HTTPS connections already use the
     * platform's default TLS setup (trusted certificates, host-name check) and the server here
     * is plain HTTP, so there is nothing to set up: this deliberately does nothing.
     */
    public static void ssl() {
    }

    /**
     * The bean's properties as form fields: one entry per public getter (name as the database
     * names it: "getUrlFoto" gives "urlFoto", "getId_rem" gives "id_rem"), the value as text.
     * Null values are left out. The map can be added to.
     */
    public static Map<String, String> toMapString(Object objeto) {
        Map<String, String> mapa = new HashMap<>();
        for (Map.Entry<String, Object> propiedad : toMapObjeto(objeto).entrySet()) {
            mapa.put(propiedad.getKey(), String.valueOf(propiedad.getValue()));
        }
        return mapa;
    }

    /**
     * The bean's properties, one entry per public getter, named as the database names them.
     * Null values are left out (the database stores nothing for them). The map can be changed.
     */
    public static Map<String, Object> toMapObjeto(Object objeto) {
        Map<String, Object> mapa = new HashMap<>();
        for (Method metodo : objeto.getClass().getMethods()) {
            String nombre = metodo.getName();
            if (!nombre.startsWith("get") || nombre.length() <= 3 || nombre.equals("getClass")
                    || metodo.getParameterTypes().length != 0 || Modifier.isStatic(metodo.getModifiers())) {
                continue;
            }
            Object valor;
            try {
                valor = metodo.invoke(objeto);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (valor != null) {
                mapa.put(nombrePropiedad(nombre.substring(3)), valor);
            }
        }
        return mapa;
    }

    /**
     * Lower-cases the leading run of capitals: "UrlFoto" gives "urlFoto", "L1" gives "l1".
     */
    private static String nombrePropiedad(String sinPrefijo) {
        char[] letras = sinPrefijo.toCharArray();
        for (int i = 0; i < letras.length && Character.isUpperCase(letras[i]); i++) {
            letras[i] = Character.toLowerCase(letras[i]);
        }
        return new String(letras);
    }

    /**
     * Whether the home map draws the trip line; set by the client map when the trip starts.
     */
    public static boolean isDibujarLineas() {
        return dibujarLineas;
    }

    public static void setDibujarLineas(boolean dibujarLineas) {
        Controles.dibujarLineas = dibujarLineas;
    }
}
