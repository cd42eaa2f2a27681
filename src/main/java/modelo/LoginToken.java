/*
 * Holds tokenDv, identificador and fecha, a map of strings to strings. setFecha keeps the caller's
 * map itself, so later changes to that map show through getFecha.
 */
package modelo;

import java.util.Map;

public class LoginToken {
    private String tokenDv;
    private Map<String, String> fecha;
    private String identificador;

    public String getTokenDv() {
        return tokenDv;
    }

    public void setTokenDv(String tokenDv) {
        this.tokenDv = tokenDv;
    }

    public Map<String, String> getFecha() {
        return fecha;
    }

    public void setFecha(Map<String, String> fecha) {
        this.fecha = fecha;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }
}
