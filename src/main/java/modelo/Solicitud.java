/*
 * Holds one request as plain fields, read and written through getters and setters with no checks.
 * It has three coordinate pairs (lat/lng, the Destino pair and the Terminado pair), the two
 * addresses, ref, sector, the codigoPromocional fields, tipoVehiculo, cantidadMini, imei,
 * idUsuario, empresa, ubicacionActual, estado and a long fecha.
 */
package modelo;

public class Solicitud {

    private int estado;
    private double lat;
    private double lng;
    private double latDestino;
    private double lngDestino;
    /**
     * The Terminado pair defaults to 0.0 like the other coordinates, and 0, 0 is a real point, so
     * unset and set-to-zero look the same.
     */
    private double latTerminado;
    private double lngTerminado;
    /**
     * direccion has a getter but no setter, so only the two-argument constructor can give it a
     * value; after the no-argument one it stays null.
     */
    private String direccion;
    private String direccionDestino;
    private String ref;
    private String sector;
    private String codigoPromocional;
    private int tipoCodigoPromocional;
    private int codigoPromocionalId;
    private int tipoVehiculo;
    private int cantidadMini;
    private String imei;
    private int ubicacionActual;
    /**
     * fecha is a long here, while SolicitudEnvia stores fecha as a map of strings, so a value
     * cannot be moved between the two unchanged.
     */
    private long fecha;
    private String idUsuario;
    private String empresa;

    /**
     * Leaves every field at its default: ints 0, doubles 0.0, and strings, including direccion,
     * null. So tipoVehiculo and cantidadMini are 0 here.
     */
    public Solicitud() {
    }

    /**
     * Presets tipoVehiculo and cantidadMini to 1. The matching SolicitudEnvia constructor sets
     * cantidadMini to 0 instead, so the same two arguments give different counts in the two
     * classes.
     */
    public Solicitud(String direccion, String ref) {
        this.direccion = direccion;
        this.ref = ref;
        tipoVehiculo = 1;
        cantidadMini = 1;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getSector() {
        return sector;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public int getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(int tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }

    public int getCantidadMini() {
        return cantidadMini;
    }

    public void setCantidadMini(int cantidadMini) {
        this.cantidadMini = cantidadMini;
    }

    public double getLatDestino() {
        return latDestino;
    }

    public void setLatDestino(double latDestino) {
        this.latDestino = latDestino;
    }

    public double getLngDestino() {
        return lngDestino;
    }

    public void setLngDestino(double lngDestino) {
        this.lngDestino = lngDestino;
    }

    public String getDireccionDestino() {
        return direccionDestino;
    }

    public void setDireccionDestino(String direccionDestino) {
        this.direccionDestino = direccionDestino;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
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

    public int getUbicacionActual() {
        return ubicacionActual;
    }

    public void setUbicacionActual(int ubicacionActual) {
        this.ubicacionActual = ubicacionActual;
    }

    public double getLatTerminado() {
        return latTerminado;
    }

    public void setLatTerminado(double latTerminado) {
        this.latTerminado = latTerminado;
    }

    public double getLngTerminado() {
        return lngTerminado;
    }

    public void setLngTerminado(double lngTerminado) {
        this.lngTerminado = lngTerminado;
    }

    public String getCodigoPromocional() {
        return codigoPromocional;
    }

    public void setCodigoPromocional(String codigoPromocional) {
        this.codigoPromocional = codigoPromocional;
    }

    public int getTipoCodigoPromocional() {
        return tipoCodigoPromocional;
    }

    public void setTipoCodigoPromocional(int tipoCodigoPromocional) {
        this.tipoCodigoPromocional = tipoCodigoPromocional;
    }

    public int getCodigoPromocionalId() {
        return codigoPromocionalId;
    }

    public void setCodigoPromocionalId(int codigoPromocionalId) {
        this.codigoPromocionalId = codigoPromocionalId;
    }
}
