/*
 * Wraps route points; the getter returns the very list passed to the constructor, so any holder's
 * edits are shared.
 */
package modelo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The points of a decoded route.
 */
public class ListaLatLgn {

    private ArrayList<LatLng> listado;

    public ListaLatLgn(ArrayList<LatLng> listado) {
        this.listado = listado;
    }

    public ArrayList<LatLng> getListado() {
        return listado;
    }
}
