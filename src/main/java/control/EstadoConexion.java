package control;

/**
 * Whether the app is connected to the database (from .info/connected).
 */
public class EstadoConexion {

    private static boolean CONECTADO;

    public static boolean isCONECTADO() {
        return CONECTADO;
    }

    public static void setCONECTADO(boolean CONECTADO) {
        EstadoConexion.CONECTADO = CONECTADO;
    }
}
