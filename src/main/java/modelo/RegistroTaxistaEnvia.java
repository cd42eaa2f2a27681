/*
 * Gathers what a driver submits at registration (ids, contact, password, vehicle details, photo
 * links, company, state, vehicle type and creation time) as a bean with an empty constructor and a
 * getter/setter pair per field. Writers reach each value by property name, so renaming a getter or
 * setter changes the key that is written. No setter validates or converts its value; unset strings
 * stay null and unset ints stay 0.
 */
package modelo;

import java.util.Map;

/**
 * Driver registration, written to taxista/<pushKey> and posted as form fields to the web API.
 * fechaDeCreacion takes ServerValue.TIMESTAMP.
 */
public class RegistroTaxistaEnvia {

    /**
     * String id; nothing in this class ties it to the key the object is stored under.
     */
    private String id;
    /**
     * Unit number as an int, 0 until set.
     */
    private int unidad;
    private String nombre;
    private String apellido;
    private String telefono;
    private String email;
    /**
     * Copied as given; no setter transforms it.
     */
    private String clave;
    private String matricula;
    private String modelo;
    private String color;
    private int anio;
    private String vehiculo;
    /**
     * Typed as a map for the timestamp placeholder, so reading the stored record back needs a
     * class with a numeric field of this name.
     */
    private Map<String, String> fechaDeCreacion;
    /**
     * Company key as text; it is null if the caller never sets it.
     */
    private String empresa;
    private String urlFoto;
    private String urlCarro;
    /**
     * estado and tipoDeVehiculo are int codes that default to 0 when unset.
     */
    private int estado;
    private int tipoDeVehiculo;

    public RegistroTaxistaEnvia() {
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

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(String vehiculo) {
        this.vehiculo = vehiculo;
    }

    public Map<String, String> getFechaDeCreacion() {
        return fechaDeCreacion;
    }

    public void setFechaDeCreacion(Map<String, String> fechaDeCreacion) {
        this.fechaDeCreacion = fechaDeCreacion;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public String getUrlCarro() {
        return urlCarro;
    }

    public void setUrlCarro(String urlCarro) {
        this.urlCarro = urlCarro;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getTipoDeVehiculo() {
        return tipoDeVehiculo;
    }

    public void setTipoDeVehiculo(int tipoDeVehiculo) {
        this.tipoDeVehiculo = tipoDeVehiculo;
    }
}
