package com.pelnevex.lauet;

import android.app.Service;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import standin.Semilla;
import standin.ServidorStandIn;

/**
 * What every test needs: the stand-in server and the database seed, once per JVM, and a bounded wait
 * that keeps the main looper turning while Volley, AsyncTask and the server work on their threads.
 */
final class Entorno {
    private static boolean listo;
    /** How many times the app called System.exit. */
    static int salidas;
    private static final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
    private static int inicios;

    private Entorno() {
    }

    /** Call at the start of each test: the services of an earlier test belong to its own application. */
    static void iniciar() throws Exception {
        servicios.clear();
        inicios = 0;
        if (!listo) {
            sinSalidaDeLaApp();
            ServidorStandIn.iniciar();
            Semilla.sembrar();
            esperar(() -> false, 300);
            listo = true;
        }
    }

    /**
     * The app ends its process with System.exit (the services' autoCerrar, a missing profile); the test
     * JVM outlives it: such a call from the app is refused, so a session left by one test can't end the run.
     */
    @SuppressWarnings("removal")
    private static void sinSalidaDeLaApp() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permiso) {
            }

            @Override
            public void checkPermission(Permission permiso, Object contexto) {
            }

            @Override
            public void checkExit(int estado) {
                for (StackTraceElement paso : Thread.currentThread().getStackTrace())
                    if (paso.getClassName().startsWith("servicio.")) {
                        salidas++;
                        throw new SecurityException("System.exit(" + estado + ")");
                    }
            }
        });
    }

    /**
     * Does what Android does with the services the app asked to start (Robolectric only records
     * startService): creates each one once and hands it the start command.
     */
    @SuppressWarnings("unchecked")
    static void arrancarServicios() throws Exception {
        Intent pedido;
        while ((pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String nombre = pedido.getComponent().getClassName();
            ServiceController<? extends Service> servicio = servicios.get(nombre);
            if (servicio == null) {
                servicio = Robolectric.buildService((Class<? extends Service>) Class.forName(nombre), pedido).create();
                servicios.put(nombre, servicio);
            }
            servicio.withIntent(pedido).startCommand(0, ++inicios);
        }
    }

    /** One read of a node of the database stand-in: its plain value (maps, Long, Double, String) or null. */
    static Object leer(String ruta) {
        final Object[] valor = {null};
        final boolean[] listo = {false};
        FirebaseDatabase.getInstance().getReference(ruta).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valor[0] = dataSnapshot.getValue();
                listo[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listo[0] = true;
            }
        });
        esperar(() -> listo[0], 5000);
        return valor[0];
    }

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    static boolean esperar(BooleanSupplier condicion, long milisegundos) {
        long fin = System.currentTimeMillis() + milisegundos;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fin) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
