/*
 * Holds a driver's full profile (identity, contact, photo links, vehicle details, unit, state and
 * company) as a bean with an empty constructor and a getter/setter pair per field. Compared with
 * RegistroTaxistaEnvia it adds uid, id_remo and idmei and lacks clave and fechaDeCreacion, so one
 * class cannot stand in for the other when mapping. No setter validates its value.
 */
package modelo;

/**
 * Driver profile. Kept in the local database (id = Firebase uid, id_remo = server id), read from
 * actualizaciones/<empresa>/<unidad>, and published by the driver to choferesTemporales, where the
 * client reads it back (plus the empresa of the answer).
 */
public class RegistroTaxista {

    private String id;
    /**
     * Held separately from id; nothing here keeps the two equal, so a reader must use whichever
     * one its source filled.
     */
    private String uid;
    /**
     * Numeric id, separate from both string ids; as an int it reads 0 until set.
     */
    private int id_remo;
    private String nombre;
    private String apellido;
    private String email;
    private String telefono;
    private String urlFoto;
    private String urlCarro;
    /**
     * Unit number as an int; it is 0 until set, which a reader cannot tell apart from a real unit
     * 0.
     */
    private int unidad;
    private String vehiculo;
    private String modelo;
    private String color;
    private int anio;
    private String matricula;
    /**
     * Vehicle type as an int code; the codes are not defined in this class.
     */
    private int tipoDeVehiculo;
    private String idmei;
    /**
     * State as an int, 0 until set; its meaning comes from the code that writes it.
     */
    private int estado;
    /**
     * Stays null unless the source or a caller supplies it, since no default is assigned.
     */
    private String empresa;

    public RegistroTaxista() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getId_remo() {
        return id_remo;
    }

    public void setId_remo(int id_remo) {
        this.id_remo = id_remo;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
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

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(String vehiculo) {
        this.vehiculo = vehiculo;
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

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public int getTipoDeVehiculo() {
        return tipoDeVehiculo;
    }

    public void setTipoDeVehiculo(int tipoDeVehiculo) {
        this.tipoDeVehiculo = tipoDeVehiculo;
    }

    public String getIdmei() {
        return idmei;
    }

    public void setIdmei(String idmei) {
        this.idmei = idmei;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }
}
