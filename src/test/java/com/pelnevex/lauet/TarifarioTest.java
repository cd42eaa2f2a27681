/*
 * Checks, once with a client session and once with a driver session, that the running service
 * copies the tariff points and the km value from the realtime database into DataBaseLocal and
 * keeps following later writes. Each test polls the local store through monto and km, which open
 * and close their own DataBaseLocal for every read. tearDown undoes the test's writes so the next
 * test starts from the seed values again.
 */
package com.pelnevex.lauet;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

import control.Parametros;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import modelo.DataBaseLocal;
import modelo.TipoDeTarifarios;

/** Issue 9, job 4: both services copy the tariff points and the search radius into DataBaseLocal. */
@RunWith(RobolectricTestRunner.class)
public class TarifarioTest {

    /**
     * A peaje key unique to each test instance, so the point written here cannot collide with the
     * seed points or with an earlier run's leftovers; tearDown removes it by the same key.
     */
    private final String peaje = "pe" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void tearDown() {
        FirebaseDatabase.getInstance().getReference("tarifario/peajes/" + peaje).removeValue();
        // Puts km back to 3.0, the first value copiaYSigueLosCambios expects, since the test
        // overwrites it with 4.5.
        FirebaseDatabase.getInstance().getReference("configuracion/empresa/km").setValue(3.0);
        // The condition never holds, so this only lets up to 200 ms pass, giving the removal and
        // the reset time to go out before the sessions close.
        Entorno.esperar(() -> false, 200);
        Sesiones.cerrar();
    }

    @Test
    public void elServicioDelClienteLoCopia() throws Exception {
        Sesiones.cliente();
        copiaYSigueLosCambios();
    }

    @Test
    public void elServicioDelTaxistaLoCopia() throws Exception {
        Sesiones.taxista();
        copiaYSigueLosCambios();
    }

    /** The seed points and km are copied; a new peaje and a new km written by the back office follow. */
    private void copiaYSigueLosCambios() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Entorno.esperar(() -> monto(app, "pu1") == 25.0 && monto(app, "pe1") == 60.0 && monto(app, "ae1") == 150.0
                && km(app) == 3.0, 3000));

        FirebaseDatabase.getInstance().getReference("tarifario/peajes/" + peaje).setValue(Sesiones.mapa("tipo", 2,
                "nombre", "Peaje Sur", "monto", 45.0, "rango", 0.3, "lat", 18.40, "lng", -70.10));
        FirebaseDatabase.getInstance().getReference("configuracion/empresa/km").setValue(4.5);
        // Both changes must arrive; the next assert also checks that Parametros, not only the
        // local table, took the new km.
        assertTrue(Entorno.esperar(() -> monto(app, peaje) == 45.0 && km(app) == 4.5, 3000));
        assertEquals(4.5, Parametros.getKm(), 0);
    }

    /** The monto DataBaseLocal keeps for a tariff point, or -1. */
    private static double monto(Context app, String clave) {
        DataBaseLocal db = new DataBaseLocal(app);
        db.abrir();
        try {
            for (TipoDeTarifarios t : db.getTipoDeTarifarios())
                if (clave.equals(t.getKey_id()))
                    return t.getMonto();
            // -1 means the point is not stored yet, so a polling condition keeps failing instead
            // of throwing.
            return -1;
        } finally {
            db.cerrar();
        }
    }

    private static double km(Context app) {
        DataBaseLocal db = new DataBaseLocal(app);
        db.abrir();
        try {
            return db.getKm();
        } finally {
            db.cerrar();
        }
    }
}
