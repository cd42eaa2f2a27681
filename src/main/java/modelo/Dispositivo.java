package modelo;

/**
 * A printer device (local database): its name and address.
 */
public class Dispositivo {

    private String nombre;
    private String direccion;

    public Dispositivo(String nombre, String direccion) {
        this.nombre = nombre;
        this.direccion = direccion;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDireccion() {
        return direccion;
    }
}
