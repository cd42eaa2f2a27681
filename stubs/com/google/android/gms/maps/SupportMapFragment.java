// Stand-in for the Google Maps SDK's SupportMapFragment (the real one needs the Play services app to draw):
// a support-library fragment whose view is an empty FrameLayout, holding one GoogleMap that getMapAsync
// hands over on the main looper once that view is in a window (the real map is ready only then).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mapa = new GoogleMap();
    private final List<OnMapReadyCallback> esperando = new ArrayList<>();
    private View vista;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vista = new FrameLayout(inflater.getContext());
        for (OnMapReadyCallback callback : esperando)
            getMapAsync(callback);
        esperando.clear();
        return vista;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (vista == null)
            esperando.add(callback);
        else
            vista.post(() -> callback.onMapReady(mapa));
    }
}
