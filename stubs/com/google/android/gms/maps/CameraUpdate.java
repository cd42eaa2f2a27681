// Stand-in for the Google Maps SDK's CameraUpdate: a change of the camera, made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera / animateCamera to the map's current CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Cambio {
        CameraPosition aplicar(CameraPosition actual);
    }

    private final Cambio cambio;

    CameraUpdate(Cambio cambio) {
        this.cambio = cambio;
    }

    CameraPosition aplicar(CameraPosition actual) {
        return cambio.aplicar(actual);
    }
}
