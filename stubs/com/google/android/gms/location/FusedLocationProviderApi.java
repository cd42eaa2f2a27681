// Stand-in for Play services' FusedLocationProviderApi (a device service): hands on to the client's
// android.location.LocationManager, GPS provider - the last known position, and updates delivered on the
// main looper through an adapter per listener - so a run can feed positions through LocationManager.
// Asking again with the same listener replaces its earlier request; the client's disconnect() removes it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> adaptadores = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return gestor(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager gestor = gestor(client);
        final android.location.LocationListener adaptador = listener::onLocationChanged;
        gestor.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(),
                request.getSmallestDisplacement(), adaptador, Looper.getMainLooper());
        adaptadores.put(listener, adaptador);
        client.alDesconectar(() -> {
            if (adaptadores.get(listener) == adaptador) {
                adaptadores.remove(listener);
                gestor.removeUpdates(adaptador);
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener adaptador = adaptadores.remove(listener);
        if (adaptador != null)
            gestor(client).removeUpdates(adaptador);
    }

    private static LocationManager gestor(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
