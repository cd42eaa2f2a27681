/*
 * Turns a map Marker to point from one coordinate toward another, with angles in degrees clockwise
 * from north. rotateMarker gets its angle from the private getBearing, a flat right-triangle
 * method split into four quadrant cases, and applies it on the UI thread. bearingBetweenLocations
 * is a separate great-circle formula that rotateMarker does not call. While markerRotating is
 * true, rotateMarker skips the request.
 */
package control;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class RotacionDeMarcador {
    private boolean markerRotating;
    private Activity activity;

    public RotacionDeMarcador(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the initial great-circle bearing in [0, 360). From (0, 0) to (0, 1), dLon is one
     * degree and lat1 is 0, so x is 0 and y is positive, and the result is 90.
     */
    public double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {

        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 gives -180 to 180; adding 360 and then taking the remainder turns -90 into 270 and
        // leaves 45 as 45.
        brng = (brng + 360) % 360;

        return brng;
    }

    public void rotateMarker(final Marker marker, final LatLng latLngInicio, final LatLng latLngFinal) {

        // Two equal points have no bearing: the marker keeps its rotation.
        if (!markerRotating && !latLngInicio.equals(latLngFinal)) {
            // Posting through the activity lets callers run off the UI thread, but the flag test
            // above still runs on the caller's thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        markerRotating = true;
                        marker.setRotation(getBearing(latLngInicio, latLngFinal));
                        markerRotating = false;
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * With both differences equal to 1, atan gives 45 and the four cases give 45, 135, 225 and
     * 315. A zero latitude difference divides to infinity and atan gives 90, so due east is 90 and
     * due west is 270.
     */
    private float getBearing(LatLng inicio, LatLng fin) {
        double diferenciaLatitud = Math.abs(inicio.latitude - fin.latitude);
        double diferenciaLongitud = Math.abs(inicio.longitude - fin.longitude);// into right angled triangle
        float angulo = -1;
        double angulo_grados = 0;
// --------------- CASO 1 -----------------\\
//	 si inicio.latitud<fin.latitud y
//     inicio.longitud<fin.longitud
//---------------------------------------------\\
//x=arctan(diferenciaLongitud/diferenciaLatitud);---> (ecuación 1)
        if (inicio.latitude < fin.latitude && inicio.longitude < fin.longitude) {
            angulo_grados = Math.toDegrees(Math.atan(diferenciaLongitud / diferenciaLatitud));
            angulo = (float) (angulo_grados);

        }
// --------------- CASO 2 -----------------\\
//	 si inicio.latitud>=fin.latitud y
//     inicio.longitud<fin.longitud
//---------------------------------------------\\
        else if (inicio.latitude >= fin.latitude && inicio.longitude < fin.longitude) {
            angulo_grados = Math.toDegrees(Math.atan(diferenciaLongitud / diferenciaLatitud));
            angulo = (float) (90 - angulo_grados + 90);
        }// --------------- CASO 3 -----------------\\
//	 si inicio.latitud>=fin.latitud y
//     inicio.longitud>=fin.longitud
//---------------------------------------------\\
        else if (inicio.latitude >= fin.latitude && inicio.longitude >= fin.longitude) {
            angulo_grados = Math.toDegrees(Math.atan(diferenciaLongitud / diferenciaLatitud));// + 180 para calcular el ángulo
            angulo = (float) (angulo_grados + 180);
        }// --------------- CASO 4 -----------------\\
//	 si inicio.latitud<fin.latitud y
//     inicio.longitud>=fin.longitud
//---------------------------------------------\\
        else if (inicio.latitude < fin.latitude && inicio.longitude >= fin.longitude) {
            angulo_grados = Math.toDegrees(Math.atan(diferenciaLongitud / diferenciaLatitud));
            angulo = (float) (90 - angulo_grados + 270);
        }
        return angulo;
    }

    public boolean isMarkerRotating() {
        return markerRotating;
    }

    /**
     * Lets a caller clear the flag, which stays true if setRotation throws inside the posted task,
     * because the reset after it is then skipped.
     */
    public void setMarkerRotating(boolean markerRotating) {
        this.markerRotating = markerRotating;
    }
}
