package com.pelnevex.lauet;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import modelo.DataBaseLocal;
import modelo.RegistroCliente;
import modelo.RegistroTaxista;
import servicio.FirebaseServicioClte;
import servicio.FirebaseServicioTaxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pelnevex.lauet.Entorno.leer;

/**
 * What the client's tests share: a client signed up as the app signs one up (account, server record,
 * local profile), its home screen with the service started and the location allowed, the GPS fed through
 * Robolectric's LocationManager, and reading and writing the database stand-in as the other device does.
 */
final class Pasajero {
    static final String EMPRESA = "empresa";
    private static int contador;
    private static long reloj;

    final String uid;
    ActivityController<HomePrincipalCliente> pantalla;
    HomePrincipalCliente home;
    FragmentMapaCliente fragmento;

    Pasajero() throws Exception {
        // One phone runs one mode: a driver's service left by an earlier test closes as the driver's app
        // closes it (its periodic task would hold AsyncTask's serial executor, which the client's tasks use).
        FirebaseServicioTaxista.cerrarListener();
        String email = "pasajero" + (++contador) + "." + System.nanoTime() + "@correo.com", idmei = UUID.randomUUID().toString();
        FirebaseAuth.getInstance().signOut();
        Task<AuthResult> cuenta = FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMPRESA + "_" + email, "clave123");
        Entorno.esperar(cuenta::isComplete, 5000);
        uid = cuenta.getResult().getUser().getUid();
        AyudaCuentas.post("/api/registro_cliente.php", "key_id", uid, "idmei", idmei, "empresa", EMPRESA + ".com", "email", email,
                "nombre", "Lucia", "apellido", "Mena", "telefono", "8095550000");
        RegistroCliente registro = new RegistroCliente();
        registro.setId(uid);
        registro.setIdmei(idmei);
        registro.setEmail(email);
        registro.setNombre("Lucia");
        registro.setApellido("Mena");
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(1, 1);
        db.guardarCliente(registro);
        db.cerrar();
    }

    /**
     * Opens the home as Android does (the screen is created, started and resumed in one go, then the service it
     * asked for starts), allows the location if asked, feeds the first fix.
     */
    Pasajero abrir(double lat, double lng) throws Exception {
        pantalla = Robolectric.buildActivity(HomePrincipalCliente.class).create().start().resume();
        Entorno.arrancarServicios();
        pantalla.visible();
        home = pantalla.get();
        fragmento = HomePrincipalCliente.getFragmentMapaCliente();
        if (shadowOf(home).getLastRequestedPermission() != null) {   // the user allows it in Android's dialog
            String[] permisos = shadowOf(home).getLastRequestedPermission().requestedPermissions;
            permitirUbicacion();
            home.onRequestPermissionsResult(1, permisos, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            Entorno.esperar(() -> false, 200);
        }
        posicion(lat, lng);
        if (vista(R.id.imgViewUbicacion).isShown()) clic(R.id.imgViewUbicacion);
        return this;
    }

    /**
     * Ends the test: the minute of a request still searching passes (its task holds AsyncTask's serial
     * executor), the client signs out as the menu does it (the service's listeners go), the screen closes.
     */
    void cerrar() {
        pasarElMinuto();
        FirebaseServicioClte.limpiarTaxistas();
        FirebaseServicioClte.cerrarApp();
        FirebaseDatabase.getInstance().goOnline();
        Entorno.esperar(() -> false, 100);
        if (pantalla != null) pantalla.pause().stop().destroy();
    }

    /** The 60 s of the request's wait pass: the waiting task's sleep is cut short, its own code then gives up. */
    static void pasarElMinuto() {
        for (Thread hilo : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : hilo.getStackTrace())
                if (e.getClassName().contains("FragmentMapaCliente$TiempoDeEspera")) hilo.interrupt();
        Entorno.esperar(() -> false, 300);
        pasar(3);
    }

    /** The location permission given (a client who allowed it on an earlier run). */
    static void permitirUbicacion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix through the LocationManager, as the device gives it. */
    void posicion(double lat, double lng) {
        LocationManager gestor = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        fijo.setLatitude(lat);
        fijo.setLongitude(lng);
        fijo.setAccuracy(5);
        fijo.setTime(System.currentTimeMillis());
        fijo.setElapsedRealtimeNanos(reloj += 10_000_000_000L);
        shadowOf(gestor).simulateLocation(fijo);
        assertTrue(Entorno.esperar(() -> FirebaseServicioClte.getLatLngActual() != null
                && FirebaseServicioClte.getLatLngActual().latitude == lat && FirebaseServicioClte.getLatLngActual().longitude == lng, 5000));
    }

    GoogleMap mapa() {
        return home.getMmap();
    }

    /** The user drags the map so that its centre is at the point. */
    void moverMapa(double lat, double lng) {
        mapa().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        Entorno.esperar(() -> false, 50);
    }

    void clic(int id) {
        View v = home.findViewById(id);
        assertTrue("no se ve " + home.getResources().getResourceEntryName(id), v.isShown() && v.isEnabled());
        v.performClick();
        Entorno.esperar(() -> false, 50);
    }

    <T extends View> T vista(int id) {
        return home.findViewById(id);
    }

    String texto(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The pickup address form (path A: imgViewPedir), filled as the user fills it, then sent; returns the request key. */
    String pedir(String detalle) {
        clic(R.id.imgViewPedir);
        assertTrue(Entorno.esperar(() -> visible(R.id.lyout_panel_solicitud) && texto(R.id.txtDireccion).startsWith("Calle"), 10000));
        ((TextView) vista(R.id.txtDetalle)).setText(detalle);
        clic(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> "Buscando...".equals(texto(R.id.lblEstadoSolicitud)), 10000));
        return HomePrincipalCliente.getIdSolicitud();
    }

    /** Path B: the destination chosen on the map from the own position, then btn_solicitar and the form; returns the request key. */
    String pedirHasta(double lat, double lng) {
        clic(R.id.lyout_destino);
        moverMapa(lat, lng);
        clic(R.id.btnConfirmarUbicacion);
        assertTrue(Entorno.esperar(() -> texto(R.id.lblDestino).startsWith("Calle") && texto(R.id.kmAproximado).matches("[1-9].* Km"), 10000));
        clic(R.id.btn_solicitar);
        assertTrue(Entorno.esperar(() -> visible(R.id.lyout_panel_solicitud) && texto(R.id.txtDireccion).startsWith("Calle"), 10000));
        clic(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> "Buscando...".equals(texto(R.id.lblEstadoSolicitud)), 10000));
        return HomePrincipalCliente.getIdSolicitud();
    }

    /** The message of the alert on screen (alerta_1_btn / alerta_2_btn), or null. */
    static String alerta() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.findViewById(R.id.lblMensaje) == null) return null;
        return ((TextView) d.findViewById(R.id.lblMensaje)).getText().toString();
    }

    static void pulsarEnAlerta(int boton) {
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        Entorno.esperar(() -> false, 50);
    }

    static Marker marcador(GoogleMap mapa, double lat, double lng) {
        for (Marker m : mapa.getMarkers())
            if (Math.abs(m.getPosition().latitude - lat) < 1e-7 && Math.abs(m.getPosition().longitude - lng) < 1e-7) return m;
        return null;
    }

    /** Lets time pass on the main looper's clock (Handler delays), with the real threads running. */
    static void pasar(int segundos) {
        for (int i = 0; i < segundos; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Entorno.esperar(() -> false, 30);
        }
    }

    /** Runs the main looper's tasks one at a time until the condition holds (or nothing is left). */
    static boolean pasoAPaso(BooleanSupplier condicion) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condicion.getAsBoolean() && !looper.isIdle()) looper.runOneTask();
        return condicion.getAsBoolean();
    }

    /** The seed driver signed in as LoginActivityTaxista signs in (account, server session, local profile), its home opened. */
    static ActivityController<HomePrincipalTaxista> abrirTaxista() throws Exception {
        FirebaseAuth.getInstance().signOut();
        Task<AuthResult> entrada = FirebaseAuth.getInstance().signInWithEmailAndPassword("101@empresa.com", "taxi101");
        Entorno.esperar(entrada::isComplete, 5000);
        String uid = entrada.getResult().getUser().getUid();
        JSONObject j = new JSONObject(AyudaCuentas.post("/api/login.php", "ln", "1", "tp", "2", "emp", EMPRESA,
                "uid", uid, "ndd", "101", "mmui", UUID.randomUUID().toString()));
        RegistroTaxista registro = new RegistroTaxista();
        registro.setId(j.getString("id"));
        registro.setUid(uid);
        registro.setNombre(j.getString("nombre"));
        registro.setApellido(j.getString("apellido"));
        registro.setUnidad(j.getInt("unidad"));
        registro.setTipoDeVehiculo(j.getInt("tipo_de_vehiculo"));
        registro.setIdmei(j.getString("identificador"));
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(2, 1);
        db.actualizarEstado(1);
        db.guardarChofer(registro);
        db.cerrar();
        ActivityController<HomePrincipalTaxista> pantalla = Robolectric.buildActivity(HomePrincipalTaxista.class).create().start().resume();
        Entorno.arrancarServicios();
        pantalla.visible();
        Entorno.esperar(() -> false, 300);
        return pantalla;
    }

    // ---------------------------------------------------------------- the database stand-in

    @SuppressWarnings("unchecked")
    static Map<String, Object> nodo(String ruta) {
        return (Map<String, Object>) leer(ruta);
    }

    static void escribir(String ruta, Object valor) {
        FirebaseDatabase.getInstance().getReference(ruta).setValue(valor);
        Entorno.esperar(() -> false, 50);
    }

    static void actualizar(String ruta, Object... claveValor) {
        FirebaseDatabase.getInstance().getReference(ruta).updateChildren(mapa(claveValor));
        Entorno.esperar(() -> false, 50);
    }

    static Map<String, Object> mapa(Object... claveValor) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) m.put((String) claveValor[i], claveValor[i + 1]);
        return m;
    }

    /** A driver, played by the test: it writes what the driver's device and the server write. */
    static final class Chofer {
        private static int unidades = 700;
        final String uid = "chofer-" + UUID.randomUUID(), empresa;
        final int unidad = ++unidades, tipo;

        Chofer(String empresa, int tipo) {
            this.empresa = empresa;
            this.tipo = tipo;
        }

        /** ultimaPosicion, as the driver's service writes it (estado 1 free). */
        void posicion(double lat, double lng, int estado) {
            actualizar("ultimaPosicion/" + empresa + "/" + uid, "lat", lat, "lng", lng, "estado", estado,
                    "fecha", ServerValue.TIMESTAMP, "tipo", tipo, "nombre", "Ana Gomez", "unidad", unidad);
        }

        /** Takes the request: the server's respuesta, the driver's choferesTemporales, estado 2 and the client's actividades. */
        void aceptar(String clave, String idCliente, String urlFoto) {
            FirebaseDatabase.getInstance().getReference("respuesta/" + EMPRESA).push().setValue(mapa("id_solicitud", clave,
                    "id_taxista", uid, "estado", 1, "unidad", unidad, "empresa", empresa, "fecha", System.currentTimeMillis()));
            escribir("choferesTemporales/" + empresa + "/" + unidad, mapa("id", uid, "nombre", "Ana", "apellido", "Gomez",
                    "telefono", "809-555-0199", "unidad", unidad, "vehiculo", "Toyota", "modelo", "Corolla", "matricula", "A" + unidad,
                    "urlFoto", urlFoto, "urlCarro", urlFoto, "empresa", empresa, "fecha", ServerValue.TIMESTAMP));
            actualizar("solicitudes/" + EMPRESA + "/" + clave, "estado", 2);
            actualizar("actividades/" + EMPRESA + "/" + idCliente, "estadoSolicitud", 2, "idSolicitud", clave,
                    "fecha", ServerValue.TIMESTAMP, "tipo", 1, "empresa", empresa);
        }

        /** The invoice the driver's device writes before estado 6; returns its key. */
        String factura(String clave) {
            String llave = FirebaseDatabase.getInstance().getReference("factura/" + empresa).push().getKey();
            escribir("factura/" + empresa + "/" + llave, mapa("solicitud_key", clave, "km", 5.2, "duracion", "12 min",
                    "descuento", 0, "facturado", 148, "montoTotal", 148.0, "parada", 0, "metodo", 2, "estatus", 1,
                    "tarifaAdicional", 0, "fecha", ServerValue.TIMESTAMP));
            return llave;
        }

        static void estado(String clave, int estado) {
            actualizar("solicitudes/" + EMPRESA + "/" + clave, "estado", estado);
        }
    }
}
