/*
 * Holds one rate entry as plain fields with getters and setters: base, standar and baseMinima
 * amounts, tipoDeVehiculo, kmDesde and kmHasta, rango, two coordinate pairs, parada and two tiempo
 * values. There is no constructor with arguments, so every field starts at 0 or 0.0 and is filled
 * only through setters. Nothing here computes a fare or checks a value.
 */
package modelo;

public class MontoTarifario {

    private double base;
    private double standar;
    private int tipoDeVehiculo;
    /**
     * kmDesde and kmHasta are ints, so the bounds are whole numbers, and nothing checks that
     * kmDesde is at most kmHasta.
     */
    private int kmDesde;
    private int kmHasta;
    private int rango;
    /**
     * The coordinates default to 0.0, which is itself a valid point, so an unset pair cannot be
     * told apart from 0, 0.
     */
    private double latDesde;
    private double lngDesde;
    private double latHasta;
    private double lngHasta;
    private int parada;
    private int tiempo1;
    private int tiempo2;
    /**
     * baseMinima is an int while base and standar are doubles, so a fractional amount must be cast
     * and loses its fraction, for example 4.75 becomes 4.
     */
    private int baseMinima;


    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getStandar() {
        return standar;
    }

    public void setStandar(double standar) {
        this.standar = standar;
    }

    public int getTipoDeVehiculo() {
        return tipoDeVehiculo;
    }

    public void setTipoDeVehiculo(int tipoDeVehiculo) {
        this.tipoDeVehiculo = tipoDeVehiculo;
    }

    public int getKmDesde() {
        return kmDesde;
    }

    public void setKmDesde(int kmDesde) {
        this.kmDesde = kmDesde;
    }

    public int getKmHasta() {
        return kmHasta;
    }

    public void setKmHasta(int kmHasta) {
        this.kmHasta = kmHasta;
    }


    public int getRango() {
        return rango;
    }

    public void setRango(int rango) {
        this.rango = rango;
    }

    public double getLatDesde() {
        return latDesde;
    }

    public void setLatDesde(double latDesde) {
        this.latDesde = latDesde;
    }

    public double getLngDesde() {
        return lngDesde;
    }

    public void setLngDesde(double lngDesde) {
        this.lngDesde = lngDesde;
    }

    public double getLatHasta() {
        return latHasta;
    }

    public void setLatHasta(double latHasta) {
        this.latHasta = latHasta;
    }

    public double getLngHasta() {
        return lngHasta;
    }

    public void setLngHasta(double lngHasta) {
        this.lngHasta = lngHasta;
    }

    public int getParada() { return parada; }

    public void setParada(int parada) { this.parada = parada; }

    public int getTiempo1() {
        return tiempo1;
    }

    public void setTiempo1(int tiempo1) {
        this.tiempo1 = tiempo1;
    }

    public int getTiempo2() {
        return tiempo2;
    }

    public void setTiempo2(int tiempo2) {
        this.tiempo2 = tiempo2;
    }

    public int getBaseMinima() {
        return baseMinima;
    }

    public void setBaseMinima(int baseMinima) {
        this.baseMinima = baseMinima;
    }
}
