/*
 * Holds a driver's answer to a request (request id, driver id, state, unit, time and company) in
 * bean form for reading. It mirrors RespuestaSolicitudEnvia field for field, except fecha, which
 * here is a long.
 */
package modelo;

/**
 * A driver answer read from respuesta/<empresa>.
 */
public class RespuestaSolicitud {

    private String id_solicitud;
    private String id_taxista;
    private int estado;
    private int unidad;
    /**
     * A long so that a resolved numeric timestamp maps straight in.
     */
    private long fecha;
    private String empresa;

    public RespuestaSolicitud() {
    }

    public String getId_solicitud() {
        return id_solicitud;
    }

    public void setId_solicitud(String id_solicitud) {
        this.id_solicitud = id_solicitud;
    }

    public String getId_taxista() {
        return id_taxista;
    }

    public void setId_taxista(String id_taxista) {
        this.id_taxista = id_taxista;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }
}
