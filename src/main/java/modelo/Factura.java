/*
 * Carries one invoice's figures (distance, duration text, discount, billed and total amounts,
 * stops, payment method, status and a long time) as a bean. It has an empty constructor and a
 * getter/setter pair per field, so a mapper can fill it by property name. Nothing is checked on
 * set; unset numbers read 0 and unset strings read null.
 */
package modelo;

/**
 * An invoice read from factura/<empresa>. tarifaAdicional (0 or a list) and recorrido (a point or
 * a list) are not read by the app and have no property here.
 */
public class Factura {

    private String solicitud_key;
    private double km;
    /**
     * Duration is free text, not a number, so no arithmetic can be done on it here.
     */
    private String duracion;
    private double descuento;
    private long facturado;   // whole amount
    /**
     * A double, unlike the long facturado, so it can keep a fraction; no rule in this class ties
     * the two amounts together.
     */
    private double montoTotal;
    private long parada;   // number of stops
    private int metodo;   // 1 card, 2 cash
    private int estatus;
    /**
     * A plain long, so the stored value must already be a number when it is read.
     */
    private long fecha;

    public Factura() {
    }

    public String getSolicitud_key() {
        return solicitud_key;
    }

    public void setSolicitud_key(String solicitud_key) {
        this.solicitud_key = solicitud_key;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }

    public String getDuracion() {
        return duracion;
    }

    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public long getFacturado() {
        return facturado;
    }

    public void setFacturado(long facturado) {
        this.facturado = facturado;
    }

    public double getMontoTotal() {
        return montoTotal;
    }

    public void setMontoTotal(double montoTotal) {
        this.montoTotal = montoTotal;
    }

    public long getParada() {
        return parada;
    }

    public void setParada(long parada) {
        this.parada = parada;
    }

    public int getMetodo() {
        return metodo;
    }

    public void setMetodo(int metodo) {
        this.metodo = metodo;
    }

    public int getEstatus() {
        return estatus;
    }

    public void setEstatus(int estatus) {
        this.estatus = estatus;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }
}
