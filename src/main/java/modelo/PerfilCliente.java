/*
 * Holds a client's profile as strings plus one int, id_rem, in bean form. An empty constructor and
 * a getter/setter pair per field let a mapper or a database reader fill it one property at a time.
 * No setter validates anything, so unset strings stay null.
 */
package modelo;

/**
 * Client profile, from the local database or read from clientes/<uid> (clientesTemporales).
 */
public class PerfilCliente {

    private String id;
    /**
     * Integer id kept apart from the string id; it reads 0 until set.
     */
    private int id_rem;
    private String nombre;
    private String apellido;
    private String email;
    private String telefono;
    private String foto;
    private String idmei;

    public PerfilCliente() {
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

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getIdmei() {
        return idmei;
    }

    public void setIdmei(String idmei) {
        this.idmei = idmei;
    }
}
