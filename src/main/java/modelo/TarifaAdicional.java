package modelo;

/**
 * A tariff point crossed during a trip. Kept in the local database and written with the invoice
 * (factura) as part of its tarifaAdicional list.
 */
public class TarifaAdicional {

    private String key_id;
    private int tipo;
    private String nombre;
    private double monto;

    public TarifaAdicional(String key_id, int tipo, String nombre, double monto) {
        this.key_id = key_id;
        this.tipo = tipo;
        this.nombre = nombre;
        this.monto = monto;
    }

    public String getKey_id() {
        return key_id;
    }

    public int getTipo() {
        return tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public double getMonto() {
        return monto;
    }
}
