/*
 * Describes one tariff point: key, type, name, amount, coordinates and range. The empty
 * constructor and setters serve a bean mapper, and the eight-argument constructor serves a
 * database row. id has no getter or setter, so only that constructor sets it and nothing here
 * reads it back.
 */
package modelo;

/**
 * A tariff point (bridge, toll, airport) read from tarifario/{puentes,peajes,aeropuertos}/<key>
 * and kept in the local database. rango is in km.
 */
public class TipoDeTarifarios {

    private int id;   // local row id
    private String key_id;
    private int tipo;
    private String nombre;
    private double monto;
    private double lat;
    private double lng;
    /**
     * A plain double with no unit conversion here; a reader comparing it to a distance must use
     * the same unit.
     */
    private double rango;

    public TipoDeTarifarios() {
    }

    /**
     * Four doubles come in a row (monto, lat, lng, rango), so a swapped argument still compiles.
     */
    public TipoDeTarifarios(int id, String key_id, int tipo, String nombre, double monto, double lat, double lng, double rango) {
        this.id = id;
        this.key_id = key_id;
        this.tipo = tipo;
        this.nombre = nombre;
        this.monto = monto;
        this.lat = lat;
        this.lng = lng;
        this.rango = rango;
    }

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getMonto() {
        return monto;
    }

    public void setMonto(double monto) {
        this.monto = monto;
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

    public double getRango() {
        return rango;
    }

    public void setRango(double rango) {
        this.rango = rango;
    }
}
