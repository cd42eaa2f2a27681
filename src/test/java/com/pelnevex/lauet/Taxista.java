package com.pelnevex.lauet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import modelo.DataBaseLocal;
import modelo.SolicitudEnvia;
import servicio.FirebaseServicioTaxista;
import static com.pelnevex.lauet.Entorno.leer;

/**
 * The driver's side of a test: unit 101 signs in through its login screen, its home and service
 * run, positions come through the GPS provider; the test plays the client by writing what the
 * client's device writes (its request under solicitudes, its servPersonal entry for this driver).
 */
final class Taxista {
    static final String EMPRESA = "empresa";
    /** Where the driver waits; requests are made a few hundred metres away. */
    static final double LAT = 18.4700, LNG = -69.9000;

    ActivityController<HomePrincipalTaxista> home;
    String uid;
    final List<String> claves = new ArrayList<>();

    /** Leftovers of an earlier test's service (its session listeners) would react to this sign-in. */
    Taxista() throws Exception {
        Entorno.iniciar();
        if (FirebaseServicioTaxista.getNetworkDatabase() != null)
            FirebaseServicioTaxista.cerrarListener();
    }

    /** Signs in as unit 101 and opens the home the login opens; the service starts and stores a first fix. */
    HomePrincipalTaxista entrar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        LocationManager lm = gestor();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion(LAT, LNG));

        LoginActivityTaxista login = Robolectric.buildActivity(LoginActivityTaxista.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("101");
        ((EditText) login.findViewById(R.id.password)).setText("taxi101");
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        Intent abrir = actividad(login, HomePrincipalTaxista.class);
        home = Robolectric.buildActivity(HomePrincipalTaxista.class, abrir).setup();
        Entorno.arrancarServicios();
        uid = FirebaseServicioTaxista.getPerfil().getId();
        posicion(LAT, LNG);
        assertTrue("el servicio no guarda la posicion", Entorno.esperar(() -> {
            DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
            db.abrir();
            try {
                return db.getCoordenada() != null;
            } finally {
                db.cerrar();
            }
        }, 5000));
        return home.get();
    }

    /** The next start of an activity of the given class (waits for it; other starts before it are passed over). */
    static Intent actividad(android.content.ContextWrapper desde, Class<?> clase) {
        final Intent[] i = {null};
        Entorno.esperar(() -> {
            Intent siguiente = shadowOf(desde).getNextStartedActivity();
            if (siguiente != null && siguiente.getComponent() != null && siguiente.getComponent().getClassName().equals(clase.getName()))
                i[0] = siguiente;
            return i[0] != null;
        }, 10000);
        assertTrue("no se abrio " + clase.getSimpleName(), i[0] != null);
        return i[0];
    }

    static LocationManager gestor() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location ubicacion(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A GPS fix, a few seconds after the last one (the app asks for at most one every 2 s). */
    static void posicion(double lat, double lng) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf(gestor()).simulateLocation(ubicacion(lat, lng));
        ShadowLooper.idleMainLooper();
    }

    /** The client's device asks for a taxi: its request (as enviarSolicitud writes it) and this driver's servPersonal entry (as distribuirServicio writes it). */
    String pedir(double lat, double lng, double latDestino, double lngDestino, String promocion, int promocionId, String cliente) {
        String key = solicitud(lat, lng, latDestino, lngDestino, promocion, promocionId, cliente);
        ofrecer(key, lat, lng);
        return key;
    }

    String pedir(String cliente) {
        return pedir(LAT + 0.005, LNG, 0, 0, "N/A", 0, cliente);
    }

    /** Only the client's request under solicitudes (a SolicitudEnvia, estado 1). */
    String solicitud(double lat, double lng, double latDestino, double lngDestino, String promocion, int promocionId, String cliente) {
        String key = FirebaseDatabase.getInstance().getReference("solicitudes").child(EMPRESA).push().getKey();
        SolicitudEnvia s = new SolicitudEnvia("Calle " + key, "Casa azul");
        s.setTipoCodigoPromocional(promocionId == 0 ? 0 : 1);
        s.setCodigoPromocionalId(promocionId);
        s.setCodigoPromocional(promocion);
        s.setEmpresa(EMPRESA);
        s.setLat(lat);
        s.setLng(lng);
        s.setTipoVehiculo(1);
        s.setCantidadMini(1);
        s.setSector("Centro");
        s.setUbicacionActual(1);
        s.setLatDestino(latDestino);
        s.setLngDestino(lngDestino);
        if (latDestino != 0) s.setDireccionDestino("Destino " + key);
        s.setImei("imei-" + cliente);
        s.setIdUsuario(cliente);
        s.setEstado(1);
        s.setFecha(ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("solicitudes").child(EMPRESA).child(key).setValue(s);
        claves.add(key);
        return key;
    }

    /** The servPersonal entry distribuirServicio writes for this driver. */
    void ofrecer(String key, double lat, double lng) {
        Map<String, Object> sp = new HashMap<>();
        sp.put("servicio_key", key);
        sp.put("empresa", EMPRESA);
        sp.put("fecha", ServerValue.TIMESTAMP);
        sp.put("lat", lat);
        sp.put("lng", lng);
        FirebaseDatabase.getInstance().getReference("servPersonal").child(EMPRESA).child(uid).child(key).setValue(sp);
    }

    /** Takes the offer on screen: accept, the server assigns it, the client panel and the route to the client show. */
    void tomar() {
        assertTrue("no hay oferta", visible(R.id.lyout_nuevo_servicio));
        tocar(R.id.btnAceptarServicio);
        assertTrue("no se muestra el cliente", visible(R.id.lyout_cliente_recibido));
        assertTrue("no se traza la ruta", Entorno.esperar(() -> !home.get().getmMap().getPolylines().isEmpty(), 10000));
    }

    /** Taps btnEstado and waits for the label of the next state. */
    void estado(String siguiente) {
        tocar(R.id.btnEstado);
        assertTrue("no se paso a " + siguiente, Entorno.esperar(() -> texto(R.id.btnEstado).equals(siguiente), 10000));
    }

    static void escribir(String ruta, Object valor) {
        FirebaseDatabase.getInstance().getReference(ruta).setValue(valor);
        ShadowLooper.idleMainLooper();
    }

    static boolean esperar(String ruta, Object valor) {
        return Entorno.esperar(() -> String.valueOf(valor).equals(String.valueOf(leer(ruta))), 10000);
    }

    View vista(int id) {
        return home.get().findViewById(id);
    }

    String texto(int id) {
        return ((TextView) vista(id)).getText().toString();
    }

    boolean visible(int id) {
        return Entorno.esperar(() -> vista(id).getVisibility() == View.VISIBLE, 10000);
    }

    void tocar(int id) {
        vista(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A showing dialog that holds the given text (waits up to the given time for it). */
    static Dialog dialogo(String mensaje, long ms) {
        final Dialog[] d = {null};
        Entorno.esperar(() -> {
            for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
                TextView lbl = (TextView) dialogo.findViewById(R.id.lblMensaje);
                if (dialogo.isShowing() && lbl != null && lbl.getText().toString().contains(mensaje))
                    d[0] = dialogo;
            }
            return d[0] != null;
        }, ms);
        return d[0];
    }

    /** Answers a showing dialog with the given text through its Aceptar / Si button. */
    static void aceptar(String mensaje) {
        Dialog d = dialogo(mensaje, 10000);
        assertTrue("no se mostro: " + mensaje, d != null);
        d.findViewById(R.id.btnAceptar).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends what this test started, as the end of the app's process would: an offer on screen is
     * rejected, the home and the service go, the requests this test made are cancelled by their
     * client (so the server frees the driver), closed in the driver's actividades and no longer
     * offered to it (a later session would find them older than the 30 s it looks back), and the
     * fragment's statics are unset.
     */
    void cerrar() throws Exception {
        try {
            // An offer left on screen would run out in a later test and release that test's request.
            if (home != null && vista(R.id.lyout_nuevo_servicio).isShown())
                tocar(R.id.btnRechazarServicio);
            if (home != null) home.pause().stop().destroy();
        } catch (Exception e) {
        }
        FirebaseServicioTaxista servicio = FirebaseServicioTaxista.getMain();
        if (servicio != null) servicio.onDestroy();
        for (String key : claves)
            FirebaseDatabase.getInstance().getReference("solicitudes").child(EMPRESA).child(key).child("estado").setValue(8);
        if (uid != null) {
            FirebaseDatabase.getInstance().getReference("actividades").child(EMPRESA).child(uid).removeValue();
            FirebaseDatabase.getInstance().getReference("servPersonal").child(EMPRESA).child(uid).removeValue();
        }
        ShadowLooper.idleMainLooper();
        for (String campo : new String[]{"markerCliente", "moCliente", "polyline", "polylineOptions"}) {
            Field f = FragmentMapaTaxista.class.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
