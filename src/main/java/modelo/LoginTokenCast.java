package modelo;

/**
 * Read side of LoginToken: the stored fecha is the timestamp the server put in place of
 * ServerValue.TIMESTAMP, a number.
 */
public class LoginTokenCast {

    private String tokenDv;
    private long fecha;
    private String identificador;

    public LoginTokenCast() {
    }

    public String getTokenDv() {
        return tokenDv;
    }

    public void setTokenDv(String tokenDv) {
        this.tokenDv = tokenDv;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }
}
