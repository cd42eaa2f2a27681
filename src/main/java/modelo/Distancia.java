/*
 * Holds two points as four doubles, the Desde pair and the Hasta pair. The constructor sets them
 * together and setters change them one at a time; nothing is computed here and no value is
 * range-checked.
 */
package modelo;

public class Distancia {

    private double latDesde;
    private double lngDesde;
    private double latHasta;
    private double lngHasta;

    /**
     * Argument order is latDesde, lngDesde, latHasta, lngHasta, and a swapped pair is stored
     * without error.
     */
    public Distancia(double latDesde, double lngDesde, double latHasta, double lngHasta) {
        this.latDesde = latDesde;
        this.lngDesde = lngDesde;
        this.latHasta = latHasta;
        this.lngHasta = lngHasta;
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
}
