/*
 * Holds one saved address as id, name, latitude, longitude and an int type, all set once through
 * the constructor; there are no setters, so a changed address means building a new instance.
 */
package modelo;

/**
 * A saved address (local database).
 */
public class Direccion {

    private int id;
    private String nombre;
    private double lat;
    private double lng;
    private int tipo;

    public Direccion(int id, String nombre, double lat, double lng, int tipo) {
        this.id = id;
        this.nombre = nombre;
        this.lat = lat;
        this.lng = lng;
        this.tipo = tipo;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getTipo() {
        return tipo;
    }
}
