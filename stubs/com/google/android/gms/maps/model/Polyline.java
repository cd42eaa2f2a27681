// Stand-in for the Google Maps SDK's Polyline: a plain object that keeps the points and style it was added
// with; remove() takes it off its map's line list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap mapa;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;

    public Polyline(GoogleMap mapa, PolylineOptions options) {
        this.mapa = mapa;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        mapa.getPolylines().remove(this);
    }
}
