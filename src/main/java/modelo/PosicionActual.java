/*
 * Holds one driver position together with its state, time, vehicle type, name and unit number. The
 * empty constructor and setters serve a bean-style mapper, and the LatLng constructor serves code
 * that only has map coordinates.
 */
package modelo;

import com.google.android.gms.maps.model.LatLng;

/**
 * A driver position from ultimaPosicion/<empresa>/<uid>.
 */
public class PosicionActual {

    private double lat;
    private double lng;
    private int estado;   // 1 free
    private long fecha;
    private int tipo;   // vehicle type
    private String nombre;
    private int unidad;

    public PosicionActual() {
    }

    /**
     * Copies only latitude and longitude. estado, fecha, tipo, nombre and unidad keep their
     * defaults (0 or null), so a point built this way has estado 0, not the free value 1.
     */
    public PosicionActual(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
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

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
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

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }
}
