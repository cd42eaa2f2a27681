package com.pelnevex.lauet;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import modelo.Distancia;
import modelo.Solicitud;
import servicio.FirebaseServicioTaxista;
import servidor.AsyncTaskGeolocalizacion;
import servidor.DistanciaGoogleApiServer;
import servidor.TarifarioAsyntask;

import static com.pelnevex.lauet.Pasajero.*;
import static org.junit.Assert.*;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 5, item 6: the Google web API tasks nothing calls yet, each run as a public call against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TareasGoogleTest {

    @Before
    public void iniciar() throws Exception {
        Entorno.iniciar();
        FirebaseServicioTaxista.cerrarListener();
    }

    /**
     * AsyncTaskGeolocalizacion fills a TextView on a screen with the address of the point; a first
     * address component without a comma, as Google mostly gives it, is shown whole.
     */
    @Test
    public void direccionEnUnTextView() throws Exception {
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();
        TextView etiqueta = new TextView(pantalla);
        pantalla.setContentView(etiqueta);
        AsyncTaskGeolocalizacion tarea = new AsyncTaskGeolocalizacion(false);
        tarea.setTxtView(etiqueta);
        tarea.setLatLng(new LatLng(18.4861, -69.9312));
        tarea.execute();
        assertTrue(Entorno.esperar(() -> etiqueta.getText().toString().equals("Calle 18.4861 -69.9312"), 10000));

        HttpServer google = google("/maps/api/geocode/json", "{\"results\":[{\"address_components\":[{\"long_name\":\"Avenida Duarte\","
                + "\"types\":[\"route\"]}]}],\"status\":\"OK\"}");
        try {
            AsyncTaskGeolocalizacion otra = new AsyncTaskGeolocalizacion(false);
            otra.setTxtView(etiqueta);
            otra.setLatLng(new LatLng(18.4700, -69.8900));
            otra.execute();
            assertTrue(Entorno.esperar(() -> etiqueta.getText().toString().equals("Avenida Duarte"), 10000));
        } finally {
            sinGoogle(google);
        }
    }

    /**
     * On a phone whose numbers take a decimal comma the client's route still gets its km; one lookup
     * filling both the pickup label and the form's address gives each the same address.
     */
    @Test
    public void rutaYDireccionDelClienteConComaDecimal() throws Exception {
        Locale idioma = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        Pasajero cliente = new Pasajero();
        try {
            cliente.abrir(18.4600, -69.9400);
            cliente.clic(R.id.lyout_destino);
            cliente.moverMapa(18.4900, -69.9400);
            cliente.clic(R.id.btnConfirmarUbicacion);
            assertTrue(Entorno.esperar(() -> cliente.texto(R.id.kmAproximado).equals("3.3 Km"), 10000));

            AsyncTaskGeolocalizacion tarea = new AsyncTaskGeolocalizacion(false);
            tarea.setTxtView(cliente.vista(R.id.lblOrigen));
            tarea.setEditText(cliente.vista(R.id.txtDireccion));
            tarea.setLatLng(new LatLng(18.4861, -69.9312));
            tarea.execute();
            assertTrue(Entorno.esperar(() -> cliente.texto(R.id.lblOrigen).equals("Calle 18.4861 -69.9312")
                    && ((EditText) cliente.vista(R.id.txtDireccion)).getText().length() > 0, 10000));
            assertEquals("Calle 18.4861 -69.9312", ((EditText) cliente.vista(R.id.txtDireccion)).getText().toString());
        } finally {
            cliente.cerrar();
            Locale.setDefault(idioma);
        }
    }

    /** KmYtiempo on a phone whose numbers take a decimal comma: the offer shows the road km and time. */
    @Test
    public void ofertaConComaDecimal() throws Exception {
        Locale idioma = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        Taxista t = new Taxista();
        try {
            t.entrar();
            t.pedir("c-coma-" + System.nanoTime());
            assertTrue(t.visible(R.id.lyout_nuevo_servicio));
            assertEquals("0.6", t.texto(R.id.txtDistanciaN));
            assertEquals("1 min", t.texto(R.id.txtTiemoN));
        } finally {
            t.cerrar();
            Locale.setDefault(idioma);
        }
    }

    /**
     * DistanciaGoogleApiServer hands its walking-distance check to FirebaseServicioTaxista: out of the
     * configured radius the driver's pending request is dropped (setPause(false)), within it it is kept.
     */
    @Test
    public void distanciaAlServicioDelTaxista() {
        HomePrincipalTaxista.setIdSolicitud("pendiente");
        DistanciaGoogleApiServer cerca = new DistanciaGoogleApiServer(new Distancia(18.4000, -69.9000, 18.4050, -69.9000), null);
        cerca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Entorno.esperar(cerca::isCancelled, 10000));
        assertEquals("pendiente", HomePrincipalTaxista.getIdSolicitud());

        new DistanciaGoogleApiServer(new Distancia(18.4000, -69.9000, 18.5000, -69.9000), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Entorno.esperar(() -> HomePrincipalTaxista.getIdSolicitud() == null, 10000));
    }

    /** TarifarioAsyntask prices the route on the driver's trip: tarifarioKMyDistancia gets km, the invoice bills them. */
    @Test
    public void tarifaDeLaRutaEnKilometros() throws Exception {
        ActivityController<HomePrincipalTaxista> pantalla = abrirTaxista();
        String clave = FirebaseDatabase.getInstance().getReference("solicitudes/" + EMPRESA).push().getKey();
        Solicitud viaje = new Solicitud("Calle", "Casa");
        viaje.setLat(18.4000);
        viaje.setLng(-69.9000);
        viaje.setEstado(2);
        viaje.setEmpresa(EMPRESA);
        viaje.setIdUsuario("cliente-" + clave);
        // What the driver's service does with a request it takes up again.
        FirebaseServicioTaxista.setKeyTemporalSolicitud(clave);
        FirebaseServicioTaxista.setSolicitud(viaje);
        HomePrincipalTaxista.getFragmentMapaTaxista().restaurarSolicitud(viaje);

        // On the driver's side tasks run on the pool: the service's periodic task holds the serial executor.
        new TarifarioAsyntask(new Distancia(18.4300, -69.9000, 18.4000, -69.9000)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Entorno.esperar(() -> leer("factura/" + EMPRESA) != null && factura(clave) != null, 10000));
        assertEquals(3.3, ((Number) factura(clave).get("km")).doubleValue(), 1e-9);
        assertEquals(120L, factura(clave).get("facturado"));
        assertEquals("3.3", ((TextView) pantalla.get().findViewById(R.id.txtKmRecorrido)).getText().toString());

        // Google finds no route: the failure is logged, not dropped.
        HttpServer google = google("/maps/api/directions/json", "{\"routes\":[],\"status\":\"ZERO_RESULTS\"}");
        try {
            ShadowLog.clear();
            TarifarioAsyntask sinRuta = new TarifarioAsyntask(new Distancia(18.4300, -69.9000, 18.4000, -69.9000));
            sinRuta.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            assertTrue(Entorno.esperar(() -> sinRuta.getStatus() == AsyncTask.Status.FINISHED, 10000));
            assertFalse(ShadowLog.getLogsForTag("Respuesta").isEmpty());
        } finally {
            sinGoogle(google);
        }
        FirebaseServicioTaxista.cerrarListener();
        pantalla.pause().stop().destroy();
    }

    /** Google's web API in the stand-in's place for one path, with one reply. */
    private static HttpServer google(String ruta, String respuesta) throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext(ruta, ex -> {
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, cuerpo.length);
            ex.getResponseBody().write(cuerpo);
            ex.close();
        });
        servidor.start();
        System.setProperty("lauet.urlMapas", "http://127.0.0.1:" + servidor.getAddress().getPort());
        return servidor;
    }

    private static void sinGoogle(HttpServer servidor) {
        System.clearProperty("lauet.urlMapas");
        servidor.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> factura(String clave) {
        for (Object f : nodo("factura/" + EMPRESA).values())
            if (clave.equals(((Map<String, Object>) f).get("solicitud_key"))) return (Map<String, Object>) f;
        return null;
    }
}
