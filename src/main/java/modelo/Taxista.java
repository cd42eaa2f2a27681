/*
 * Combines a driver's profile with a position and a position state. lat, lng and estadoPosicion
 * have setters but no getters, so of the four fields only registroTaxista can be read back from an
 * instance.
 */
package modelo;

/**
 * The driver assigned to the client's request: the driver's profile, position and state.
 */
public class Taxista {

    private double lat;
    private double lng;
    private int estadoPosicion;
    private RegistroTaxista registroTaxista;

    public Taxista() {
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setEstadoPosicion(int estadoPosicion) {
        this.estadoPosicion = estadoPosicion;
    }

    public RegistroTaxista getRegistroTaxista() {
        return registroTaxista;
    }

    public void setRegistroTaxista(RegistroTaxista registroTaxista) {
        this.registroTaxista = registroTaxista;
    }
}
