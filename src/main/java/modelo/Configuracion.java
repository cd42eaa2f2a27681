package modelo;

/**
 * Company settings read from configuracion/<empresa>.
 */
public class Configuracion {

    private String version;
    private double km;   // search radius in km
    private int tiempoAceptacion;   // seconds to accept an offer

    public Configuracion() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }

    public int getTiempoAceptacion() {
        return tiempoAceptacion;
    }

    public void setTiempoAceptacion(int tiempoAceptacion) {
        this.tiempoAceptacion = tiempoAceptacion;
    }
}
