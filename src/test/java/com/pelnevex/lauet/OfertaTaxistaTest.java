/*
 * Robolectric tests of how the driver's home handles a new request offer: showing it with its
 * distance, time and countdown, waking the app from a notification, rejecting it, letting it run
 * out, and accepting it, including the server refusing the accept. Each test gets a fresh Taxista
 * helper from antes and closes it in despues. A test signs in through entrar, creates requests
 * with pedir, then taps views and reads or writes database paths with Taxista.escribir, leer and
 * esperar. The post helper sends a form POST on its own thread while the test thread waits through
 * Entorno.esperar.
 */
package com.pelnevex.lauet;

import static com.pelnevex.lauet.Taxista.EMPRESA;
import static com.pelnevex.lauet.Taxista.LAT;
import static com.pelnevex.lauet.Taxista.LNG;
import static com.pelnevex.lauet.Taxista.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import control.Parametros;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 6, jobs 1-3: the offer, rejecting it or letting it run out, and accepting it. */
@RunWith(RobolectricTestRunner.class)
public class OfertaTaxistaTest {
    /**
     * Rebuilt before every test and closed after it, so no test reuses another test's screen or
     * session.
     */
    private Taxista t;

    @Before
    public void antes() throws Exception {
        t = new Taxista();
    }

    @After
    public void despues() throws Exception {
        // Runs after a failing test as well, so the next test does not start with this test's
        // screen and session still open.
        t.cerrar();
    }

    /** A request 556 m away shows with its km, time and countdown; accept waits tiempoAceptacion (5 s). */
    @Test
    public void ofertaConKmTiempoYCuenta() throws Exception {
        // tiempoAceptacion is shared configuration, so it is set back to 0 in the finally block;
        // otherwise later tests would also have to wait before they could accept.
        Taxista.escribir("configuracion/" + EMPRESA + "/tiempoAceptacion", 5);
        try {
            t.entrar();
            String key = t.pedir("c-oferta-" + System.nanoTime());
            assertTrue(t.visible(R.id.lyout_nuevo_servicio));
            // The pickup is 0.005° of latitude away, about 0.556 km, which is shown with one
            // decimal as 0.6.
            assertEquals("0.6", t.texto(R.id.txtDistanciaN));
            assertEquals("1 min", t.texto(R.id.txtTiemoN));
            assertEquals("Centro", t.texto(R.id.txtSector));
            // The ring's maximum of 60 is the same 60 s offer window that
            // ofertaSinRespuestaSeRenuevaAlMinuto waits out.
            assertEquals(60, ((ProgressBar) t.vista(R.id.circularProgressbarChofer)).getMax());
            // The buttons are checked only once this driver's entry under notifiServicios reaches
            // estado 1.
            assertTrue(esperar("notifiServicios/" + EMPRESA + "/" + key + "/" + t.uid + "/estado", 1));
            assertTrue(t.vista(R.id.btnRechazarServicio).isEnabled());
            assertFalse(t.vista(R.id.btnAceptarServicio).isEnabled());
            // Moves the main looper's clock past the 5 s tiempoAceptacion, after which Aceptar
            // must be enabled.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertTrue(t.vista(R.id.btnAceptarServicio).isEnabled());
        } finally {
            Taxista.escribir("configuracion/" + EMPRESA + "/tiempoAceptacion", 0);
        }
    }

    /** With the home closed the service notifies and wakes it; the woken home offers the request from its extras. */
    @Test
    public void ofertaConLaPantallaCerradaDespiertaLaApp() throws Exception {
        t.entrar();
        // The home is destroyed before the request arrives, so the offer has to come through the
        // notification instead of the open screen.
        t.home.pause().stop().destroy();
        String key = t.pedir("c-despertar-" + System.nanoTime());
        Intent despertar = Taxista.actividad(RuntimeEnvironment.getApplication(), HomePrincipalTaxista.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification posted is checked, and it must be the new-service one.
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Nuevo servicio", shadowOf(aviso).getContentTitle().toString());
        assertEquals(key, despertar.getStringExtra("keySolicitud"));

        // Builds the home from the intent the app asked for, as Android would, so the offer has to
        // come from its keySolicitud extra.
        t.home = Robolectric.buildActivity(HomePrincipalTaxista.class, despertar).setup();
        Entorno.arrancarServicios();
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
        assertEquals("0.6", t.texto(R.id.txtDistanciaN));
    }

    /** Rejecting blacklists the offer, removes its notifiServicios entry and offers the next request in the queue. */
    @Test
    public void rechazarOfreceLaSiguiente() throws Exception {
        t.entrar();
        String primera = t.pedir("c-rechazo1-" + System.nanoTime());
        // This request is 0.01° away, about 1.1 km, so the "1.1" checked later tells it apart from
        // the first request at 0.6.
        String segunda = t.pedir(LAT - 0.01, LNG, 0, 0, "N/A", 0, "c-rechazo2-" + System.nanoTime());
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        assertEquals(primera, HomePrincipalTaxista.getIdSolicitud());
        assertTrue(esperar("notifiServicios/" + EMPRESA + "/" + primera + "/" + t.uid + "/estado", 1));

        t.tocar(R.id.btnRechazarServicio);
        // The switch to the next request comes through database callbacks, so the test polls for
        // up to 10 s.
        assertTrue(Entorno.esperar(() -> segunda.equals(HomePrincipalTaxista.getIdSolicitud()), 10000));
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        assertTrue(Entorno.esperar(() -> t.texto(R.id.txtDistanciaN).equals("1.1"), 10000));
        // The whole notifiServicios node of the rejected request must be gone, not only this
        // driver's entry under it.
        assertNull(leer("notifiServicios/" + EMPRESA + "/" + primera));
    }

    /** An offer left unanswered is withdrawn after 60 s; still queued for this driver, it comes again with a new countdown. */
    @Test
    public void ofertaSinRespuestaSeRenuevaAlMinuto() throws Exception {
        t.entrar();
        String key = t.pedir("c-minuto-" + System.nanoTime());
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        // A new offer rewrites fecha, so a value different from the first one shows that the offer
        // was renewed.
        String fecha = "notifiServicios/" + EMPRESA + "/" + key + "/" + t.uid + "/fecha";
        assertTrue(Entorno.esperar(() -> leer(fecha) != null, 5000));
        Object primera = leer(fecha);
        ProgressBar anillo = (ProgressBar) t.vista(R.id.circularProgressbarChofer);
        // Waits in real time, up to 65 s, until the countdown is near its end (55 of 60).
        assertTrue(Entorno.esperar(() -> anillo.getProgress() >= 55, 65000));
        assertTrue(Entorno.esperar(() -> leer(fecha) != null && !primera.equals(leer(fecha)), 15000));
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
        // A progress below 10 shows that the countdown started again for the renewed offer.
        assertTrue(anillo.getProgress() < 10);
    }

    /** Accept: the server assigns the request, and the app marks it taken and shows the client with route and km/time. */
    @Test
    public void aceptarAsignaYMuestraElCliente() throws Exception {
        HomePrincipalTaxista h = t.entrar();
        String cliente = "c-acepta-" + System.nanoTime();
        String key = t.pedir(cliente);
        t.tomar();
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 2));
        // Answers under respuesta sit under push keys the test cannot know, so the node is
        // searched through its toString form.
        Map<?, ?> respuestas = (Map<?, ?>) leer("respuesta/" + EMPRESA);
        assertTrue(respuestas.toString().contains("id_solicitud=" + key));
        assertEquals("101", String.valueOf(((Map<?, ?>) leer("choferesTemporales/" + EMPRESA + "/101")).get("unidad")));
        assertTrue(esperar("actividades/" + EMPRESA + "/" + cliente + "/idSolicitud", key));
        // Values read back from the database are Longs, hence 1L; the client's entry has tipo 1
        // and the driver's has tipo 2.
        assertEquals(1L, leer("actividades/" + EMPRESA + "/" + cliente + "/tipo"));
        assertTrue(esperar("actividades/" + EMPRESA + "/" + t.uid + "/idSolicitud", key));
        assertEquals(2L, leer("actividades/" + EMPRESA + "/" + t.uid + "/tipo"));
        assertEquals("Calle " + key + ". Casa azul", t.texto(R.id.txtDireccion));
        // The km text and the route polyline arrive asynchronously, so both are polled together
        // for up to 10 s.
        assertTrue(Entorno.esperar(() -> t.texto(R.id.txtKm).equals("0.6 Km") && !h.getmMap().getPolylines().isEmpty(), 10000));
        assertEquals("1 min", t.texto(R.id.txtTiempo));
        // Looks for a marker with the client icon at the pickup latitude LAT + 0.005.
        boolean marcaCliente = false;
        for (com.google.android.gms.maps.model.Marker m : h.getmMap().getMarkers())
            marcaCliente |= m.getIcon().getResourceId() == R.drawable.clte_ico && m.getPosition().latitude == LAT + 0.005;
        assertTrue(marcaCliente);
    }

    /** A driver the server still sees on another request is told so; Aceptar restores that request. */
    @Test
    public void aceptarConOtroServicioEnCursoLoRestaura() throws Exception {
        t.entrar();
        // An earlier session of this device took a request the app no longer knows about.
        String anterior = t.solicitud(LAT + 0.005, LNG, 0, 0, "N/A", 0, "c-anterior-" + System.nanoTime());
        // The same fields the app posts to the server, sent for the earlier request; the reply
        // must contain "estatus":1 before the test goes on.
        Map<String, String> p = new HashMap<>();
        p.put("uid", t.uid);
        p.put("emp", EMPRESA);
        p.put("servicio_key", anterior);
        p.put("emp_servicio", EMPRESA);
        assertTrue(post(Parametros.getUrlFijo() + "/cnsulta_chferxs.php", p).contains("\"estatus\":1"));
        // Estado 2 marks the earlier request as taken.
        Taxista.escribir("solicitudes/" + EMPRESA + "/" + anterior + "/estado", 2);
        String nueva = t.pedir(LAT - 0.005, LNG, 0, 0, "N/A", 0, "c-nueva-" + System.nanoTime());
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        assertEquals(nueva, HomePrincipalTaxista.getIdSolicitud());
        t.tocar(R.id.btnAceptarServicio);
        // After the in-progress alert, the screen must show the earlier request and not the new
        // one.
        Taxista.aceptar("Tiene un servicio en curso");
        assertTrue(t.visible(R.id.lyout_cliente_recibido));
        assertEquals("Calle " + anterior + ". Casa azul", t.texto(R.id.txtDireccion));
        assertEquals(anterior, HomePrincipalTaxista.getIdSolicitud());
        assertTrue(esperar("actividades/" + EMPRESA + "/" + t.uid + "/idSolicitud", anterior));
        assertEquals(2, HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());
    }

    /** A request another unit took first is refused with the server's message; Aceptar frees the driver. */
    @Test
    public void aceptarServicioTomadoPorOtraUnidad() throws Exception {
        t.entrar();
        String key = t.pedir("c-otra-" + System.nanoTime());
        assertTrue(t.visible(R.id.lyout_nuevo_servicio));
        // Another unit's answer for the same request is pushed to respuesta before the tap, so the
        // accept finds the request already taken.
        Map<String, Object> otra = new HashMap<>();
        otra.put("id_solicitud", key);
        otra.put("id_taxista", "otra-unidad");
        otra.put("estado", 1);
        otra.put("unidad", 202);
        otra.put("empresa", EMPRESA);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("respuesta").child(EMPRESA).push().setValue(otra);
        t.tocar(R.id.btnAceptarServicio);
        Taxista.aceptar("Servicio asignado a otra unidad.");
        assertFalse(t.vista(R.id.lyout_nuevo_servicio).isShown());
        assertFalse(t.vista(R.id.lyout_cliente_recibido).isShown());
        assertNull(HomePrincipalTaxista.getIdSolicitud());
        // Estado 1 under ultimaPosicion shows the driver is free again, and the request keeps
        // estado 1.
        assertTrue(esperar("ultimaPosicion/" + EMPRESA + "/" + t.uid + "/estado", 1));
        assertEquals(1L, leer("solicitudes/" + EMPRESA + "/" + key + "/estado"));
    }

    /** The watchdog of an accept answered early does not close the next offer's accept, still unanswered, within its own minute. */
    @Test
    public void laAceptacionSiguienteEsperaSuPropioMinuto() throws Exception {
        t.entrar();
        String primera = t.pedir("c-vigia1-" + System.nanoTime());
        t.tomar();
        // Estado 8 is written after the first request was taken, and the alert that follows is
        // answered.
        Taxista.escribir("solicitudes/" + EMPRESA + "/" + primera + "/estado", 8);
        Taxista.aceptar("cancelado el servicio");
        // Thirty seconds of the first accept's minute pass here.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        String segunda = t.pedir(LAT - 0.005, LNG, 0, 0, "N/A", 0, "c-vigia2-" + System.nanoTime());
        assertTrue(Entorno.esperar(() -> segunda.equals(HomePrincipalTaxista.getIdSolicitud()) && t.vista(R.id.btnAceptarServicio).isEnabled(), 10000));
        String url = System.getProperty("lauet.url");
        // Port 1 on the loopback address gets no answer, so the second accept keeps waiting; the
        // old value is restored in finally, or cleared if none was set.
        System.setProperty("lauet.url", "http://127.0.0.1:1");
        try {
            t.tocar(R.id.btnAceptarServicio);
            Dialog espera = ShadowDialog.getLatestDialog();
            assertTrue(espera.isShowing());
            // Seventy seconds have now passed since the first accept but only 40 since the second,
            // so a wait dialog still showing means only the second accept's own minute counts.
            ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
            assertTrue(espera.isShowing());
            assertEquals(segunda, HomePrincipalTaxista.getIdSolicitud());
        } finally {
            if (url == null) System.clearProperty("lauet.url");
            else System.setProperty("lauet.url", url);
        }
    }

    /** A form POST as the app's Volley requests send it; the answer's body. */
    private static String post(String url, Map<String, String> parametros) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        // Keys go in as they are and values are URL-encoded as UTF-8, joined by '&' in HashMap
        // order; for example {"uid": "a b"} becomes uid=a+b.
        for (Map.Entry<String, String> e : parametros.entrySet())
            cuerpo.append(cuerpo.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        // One-element arrays let the lambda hand its result and its error back to this thread.
        final String[] respuesta = {null};
        final Exception[] error = {null};
        // The server reads the database stand-in, whose answers come on the main looper.
        Thread hilo = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(cuerpo.toString().getBytes("UTF-8"));
                }
                // For a status of 400 or more, getInputStream throws, and the exception is stored
                // as the error.
                respuesta[0] = new String(c.getInputStream().readAllBytes(), "UTF-8");
            } catch (Exception e) {
                error[0] = e;
            }
        });
        hilo.start();
        // After 15 s the method goes on even if the thread is still running, and then returns
        // null.
        Entorno.esperar(() -> !hilo.isAlive(), 15000);
        // An exception from the thread is thrown again here, on the test thread.
        if (error[0] != null) throw error[0];
        return respuesta[0];
    }
}
