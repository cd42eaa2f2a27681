/*
 * Carries the position a driver sends, with id, unit, company and coordinates. It is a bean with
 * an empty constructor and getter/setter pairs, so it can be written by property name.
 */
package modelo;

import java.util.Map;

/**
 * The driver position last sent; fecha takes ServerValue.TIMESTAMP.
 */
public class PosicionTaxistaEnvia {

    private String id;
    private int unidad;
    /**
     * A Map, not a long, so the timestamp placeholder can be set here; the stored value comes back
     * as a number, so this class fits the write side only.
     */
    private Map<String, String> fecha;
    private double lat;
    private double lng;
    private String empresa;

    public PosicionTaxistaEnvia() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

    public Map<String, String> getFecha() {
        return fecha;
    }

    public void setFecha(Map<String, String> fecha) {
        this.fecha = fecha;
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

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }
}
