package modelo;

/**
 * The driver's last stored position (local database).
 */
public class Coordenada {

    private int id;   // local row id
    private double lat;
    private double lng;

    public Coordenada(int id, double lat, double lng) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
    }

    public Coordenada(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
