/*
 * Builds a map fragment inside a plain FragmentActivity and waits for its GoogleMap. It adds one
 * marker and checks the rotation RotacionDeMarcador gives it for a diagonal move and for moves in
 * each compass direction. It then checks bearingBetweenLocations on its own.
 */
package control;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 9, job 3: a map marker turned toward the next position; without a move it keeps its rotation. */
@RunWith(RobolectricTestRunner.class)
public class RotacionDeMarcadorTest {

    @Test
    public void giraElMarcadorHaciaElSiguientePunto() {
        FragmentActivity pantalla = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment mapa = SupportMapFragment.newInstance();
        // commitNow attaches the fragment at once, so getMapAsync has a map to deliver.
        pantalla.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapa).commitNow();
        final GoogleMap[] listo = new GoogleMap[1];
        mapa.getMapAsync(m -> listo[0] = m);
        // Idling the main looper runs the getMapAsync callback, which fills listo[0] before it is
        // used.
        ShadowLooper.idleMainLooper();
        LatLng inicio = new LatLng(18.470, -69.900);
        Marker taxi = listo[0].addMarker(new MarkerOptions().position(inicio));
        RotacionDeMarcador rotacion = new RotacionDeMarcador(pantalla);

        // Every call starts from the same inicio, so each angle comes from one move alone. Equal
        // 0.001° steps north and east give 45.
        rotacion.rotateMarker(taxi, inicio, new LatLng(18.471, -69.899));
        assertEquals(45, taxi.getRotation(), 0.01);
        rotacion.rotateMarker(taxi, inicio, new LatLng(18.470, -69.899));
        assertEquals(90, taxi.getRotation(), 0.01);
        rotacion.rotateMarker(taxi, inicio, new LatLng(18.469, -69.900));
        assertEquals(180, taxi.getRotation(), 0.01);
        rotacion.rotateMarker(taxi, inicio, new LatLng(18.470, -69.901));
        assertEquals(270, taxi.getRotation(), 0.01);
        // A move from inicio to inicio has no direction, so the 270 from the last move is expected
        // to stay.
        rotacion.rotateMarker(taxi, inicio, new LatLng(18.470, -69.900));
        assertEquals("sin moverse conserva el giro", 270, taxi.getRotation(), 0.01);

        // Bearings run clockwise from north in 0 to 360, so due west is 270 rather than -90.
        assertEquals(0, rotacion.bearingBetweenLocations(new LatLng(0, 0), new LatLng(1, 0)), 0.01);
        assertEquals(90, rotacion.bearingBetweenLocations(new LatLng(0, 0), new LatLng(0, 1)), 0.01);
        assertEquals(180, rotacion.bearingBetweenLocations(new LatLng(0, 0), new LatLng(-1, 0)), 0.01);
        assertEquals(270, rotacion.bearingBetweenLocations(new LatLng(0, 0), new LatLng(0, -1)), 0.01);
    }
}
