package control;

import com.google.android.gms.maps.model.LatLng;

public class CalcularDistancia {

    private static final double RADIO_TIERRA = 6371000d;   // metres

    /**
     * True when punto lies within rango km of the segment desde-hasta. The points are projected
     * onto a plane tangent at punto (fine for the short segments between two position fixes), and
     * the distance is taken to the nearest point of the segment.
     */
    public static boolean puntoCerca(LatLng punto, LatLng desde, LatLng hasta, float rango) {
        double cosLat = Math.cos(Math.toRadians(punto.latitude));
        double ax = Math.toRadians(desde.longitude - punto.longitude) * cosLat * RADIO_TIERRA;
        double ay = Math.toRadians(desde.latitude - punto.latitude) * RADIO_TIERRA;
        double bx = Math.toRadians(hasta.longitude - punto.longitude) * cosLat * RADIO_TIERRA;
        double by = Math.toRadians(hasta.latitude - punto.latitude) * RADIO_TIERRA;
        double dx = bx - ax;
        double dy = by - ay;
        double largo2 = dx * dx + dy * dy;
        double t = 0;
        if (largo2 > 0) {
            // position along the segment of the point nearest to punto (the origin), kept in [0,1]
            t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / largo2));
        }
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        double metros = Math.sqrt(cx * cx + cy * cy);
        return metros / 1000d <= rango;
    }
}
