package modelo;

/**
 * One leg or step of a route: distance and duration texts, start and end as {lat, lng}.
 */
public class Ruta {

    private String distancia;
    private String duracion;
    private double[] inicio;
    private double[] fin;

    public Ruta(String distancia, String duracion, double[] inicio, double[] fin) {
        this.distancia = distancia;
        this.duracion = duracion;
        this.inicio = inicio;
        this.fin = fin;
    }
}
