/*
 * Gives the spherical distance in metres between two map points, on a sphere of mean Earth radius
 * 6371 km.
 */
package control;

import com.google.android.gms.maps.model.LatLng;

public class DistanciaEntre {

    private static final double RADIO_TIERRA = 6371000d;   // metres

    /**
     * Great-circle distance between the two points in metres (haversine).
     */
    public static float distanceBetween(LatLng desde, LatLng hasta) {
        double lat1 = Math.toRadians(desde.latitude);
        double lat2 = Math.toRadians(hasta.latitude);
        double dLat = lat2 - lat1;
        // No wrap at the 180° meridian is needed, because sin² of half the difference repeats
        // every 360°.
        double dLng = Math.toRadians(hasta.longitude - desde.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Math.min keeps asin's argument at most 1, so rounding near opposite points cannot give
        // NaN.
        return (float) (2 * RADIO_TIERRA * Math.asin(Math.min(1d, Math.sqrt(h))));
    }
}
