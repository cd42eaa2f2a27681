// Part of the stand-in for the company's web API and Google's web APIs (servers that can't be
// reached here): a minimal JSON reader and writer, so the stand-in server needs no android.* class.
// Objects are LinkedHashMap, arrays ArrayList, whole numbers Long, other numbers Double.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    private final String texto;
    private int pos;

    private Json(String texto) {
        this.texto = texto;
    }

    /** Reads one JSON value. */
    public static Object leer(String texto) {
        Json json = new Json(texto);
        Object valor = json.valor();
        json.espacios();
        if (json.pos != texto.length())
            throw json.error("texto sobrante");
        return valor;
    }

    /** Writes a value built of Map, Collection, String, Number, Boolean and null. */
    public static String escribir(Object valor) {
        StringBuilder sb = new StringBuilder();
        escribir(valor, sb);
        return sb.toString();
    }

    /** An object from key/value pairs, in order: obj("a", 1, "b", "x"). */
    public static Map<String, Object> obj(Object... claveValor) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < claveValor.length; i += 2)
            m.put((String) claveValor[i], claveValor[i + 1]);
        return m;
    }

    private static void escribir(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean primero = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!primero) sb.append(',');
                primero = false;
                cadena(String.valueOf(e.getKey()), sb);
                sb.append(':');
                escribir(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean primero = true;
            for (Object o : (Collection<?>) v) {
                if (!primero) sb.append(',');
                primero = false;
                escribir(o, sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            cadena(v.toString(), sb);
        }
    }

    private static void cadena(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private Object valor() {
        espacios();
        if (pos >= texto.length())
            throw error("fin inesperado");
        char c = texto.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> m = new LinkedHashMap<>();
            espacios();
            if (mira('}')) return m;
            do {
                espacios();
                String clave = cadena();
                espacios();
                espera(':');
                m.put(clave, valor());
                espacios();
            } while (mira(','));
            espera('}');
            return m;
        }
        if (c == '[') {
            pos++;
            List<Object> l = new ArrayList<>();
            espacios();
            if (mira(']')) return l;
            do {
                l.add(valor());
                espacios();
            } while (mira(','));
            espera(']');
            return l;
        }
        if (c == '"') return cadena();
        if (texto.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (texto.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (texto.startsWith("null", pos)) { pos += 4; return null; }
        int inicio = pos;
        while (pos < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(pos)) >= 0) pos++;
        String numero = texto.substring(inicio, pos);
        if (numero.isEmpty())
            throw error("valor no válido");
        // A whole number is returned as a Long, so one outside the long range throws
        // NumberFormatException, though the JSON standard sets no limit on number size; any other
        // run, such as 1.5 or 2e3, goes to Double.parseDouble.
        if (numero.matches("-?\\d+"))
            return Long.parseLong(numero);
        return Double.parseDouble(numero);
    }

    private String cadena() {
        espera('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= texto.length())
                throw error("cadena sin cerrar");
            char c = texto.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c == '\\') {
                char e = texto.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(texto.substring(pos, pos + 4), 16)); pos += 4; break;
                    // Any other escaped character is kept as itself, so \/ gives / as JSON
                    // defines, but an escape JSON does not define, such as \x, is also accepted
                    // here and gives x instead of an error.
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    private void espacios() {
        while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) pos++;
    }

    private boolean mira(char c) {
        if (pos < texto.length() && texto.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void espera(char c) {
        if (!mira(c))
            throw error("se esperaba '" + c + "'");
    }

    private IllegalArgumentException error(String que) {
        return new IllegalArgumentException("JSON: " + que + " en la posición " + pos);
    }
}
