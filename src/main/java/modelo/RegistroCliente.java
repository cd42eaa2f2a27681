/*
 * Gathers a client's registration data (ids, names, contact, company, password, photo, state,
 * device id and creation time) in bean form, with an empty constructor and a getter/setter pair
 * per field. One instance can feed several sinks because each value is reached by property name.
 * None of the setters checks or converts anything.
 */
package modelo;

import java.util.Map;

/**
 * Client registration, written to clientes/<uid>, posted as form fields to the web API and
 * kept in the local database. fechaDeCreacion takes ServerValue.TIMESTAMP.
 */
public class RegistroCliente {

    private String id;
    /**
     * Integer counterpart of the string id; it reads 0 until set.
     */
    private int id_rem;
    private String nombre;
    private String apellido;
    private String telefono;
    private String email;
    private String empresa;
    /**
     * Plain text; every sink that receives this object gets clave exactly as set, since nothing
     * here transforms it.
     */
    private String clave;
    private String foto;
    private int estado;
    private String idmei;
    /**
     * Map-typed so the timestamp placeholder fits; the resolved number does not match this type,
     * so reading the record back needs a class with a numeric field of this name.
     */
    private Map<String, String> fechaDeCreacion;

    public RegistroCliente() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getId_rem() {
        return id_rem;
    }

    public void setId_rem(int id_rem) {
        this.id_rem = id_rem;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getIdmei() {
        return idmei;
    }

    public void setIdmei(String idmei) {
        this.idmei = idmei;
    }

    public Map<String, String> getFechaDeCreacion() {
        return fechaDeCreacion;
    }

    public void setFechaDeCreacion(Map<String, String> fechaDeCreacion) {
        this.fechaDeCreacion = fechaDeCreacion;
    }
}
