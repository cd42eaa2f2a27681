/*
 * Holds the int settings sonido, vibrador and estado with plain getters and setters; each starts
 * at 0, and nothing limits the values stored.
 */
package modelo;

public class ConfiguracionPersonal {

    private int sonido;
    private int vibrador;
    private int estado;

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getSonido() {
        return sonido;
    }

    public void setSonido(int sonido) {
        this.sonido = sonido;
    }

    public int getVibrador() {
        return vibrador;
    }

    public void setVibrador(int vibrador) {
        this.vibrador = vibrador;
    }
}
