/*
 * Holds one request offered to a driver: its key, company, a coordinate pair and a time. It is in
 * bean form so a mapper can fill it through the empty constructor and setters.
 */
package modelo;

/**
 * A request offered to one driver, read from servPersonal/<empresa>/<uid>.
 */
public class ServicioPersonalizado {

    private String servicio_key;
    private String empresa;
    private double lat;
    private double lng;
    /**
     * A long, so the stored time must already be numeric when it is read.
     */
    private long fecha;

    public ServicioPersonalizado() {
    }

    public String getServicio_key() {
        return servicio_key;
    }

    public void setServicio_key(String servicio_key) {
        this.servicio_key = servicio_key;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }
}
