package modelo;

/**
 * A chat message, read from mensajeria/... and kept in the local database.
 */
public class MensajeChat {

    private String id;   // sender id in the database, message key in the local database
    private int tipo;
    private String mensaje;
    private long fecha;   // epoch ms (server timestamp)
    private int estado;
    private String nombre;   // operator name
    private int modo;   // 1 own message, 2 other side (local database only)

    public MensajeChat() {
    }

    public MensajeChat(String id, int tipo, String mensaje, long fecha) {
        this.id = id;
        this.tipo = tipo;
        this.mensaje = mensaje;
        this.fecha = fecha;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }
}
