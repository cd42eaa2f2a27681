package control;

/**
 * App-wide settings. The base URLs default to the stand-in server on this machine and can be
 * pointed elsewhere with the system properties "lauet.url" and "lauet.urlMapas".
 */
public class Parametros {

    private static double km;
    private static String distanciaDeServicio;
    private static String duracionDeServicio;

    /**
     * Base URL of the company's web API, without a trailing slash ("/api/xxx.php" is appended).
     */
    public static String getUrl() {
        return System.getProperty("lauet.url", "http://127.0.0.1:8089");
    }

    /**
     * Base URL of the fixed endpoints ("/cnsulta_chferxs.php"); the same server as getUrl().
     */
    public static String getUrlFijo() {
        return getUrl();
    }

    /**
     * Scheme and host for Google's web APIs ("/maps/api/..." is appended). Without the property
     * it is the same server as getUrl(), which serves those paths too.
     */
    public static String getUrlMapas() {
        return System.getProperty("lauet.urlMapas", getUrl());
    }

    /**
     * Search radius in km, from configuracion/<empresa>.
     */
    public static double getKm() {
        return km;
    }

    public static void setKm(double km) {
        Parametros.km = km;
    }

    public static String getDistanciaDeServicio() {
        return distanciaDeServicio;
    }

    public static void setDistanciaDeServicio(String distanciaDeServicio) {
        Parametros.distanciaDeServicio = distanciaDeServicio;
    }

    public static String getDuracionDeServicio() {
        return duracionDeServicio;
    }

    public static void setDuracionDeServicio(String duracionDeServicio) {
        Parametros.duracionDeServicio = duracionDeServicio;
    }
}
