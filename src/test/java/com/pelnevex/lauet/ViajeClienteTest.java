/*
 * Drives the client's home screen through a trip while the test writes what the driver's device
 * and the server would write. A Chofer places positions, accepts requests, writes invoices and
 * estados; a Pasajero opens the home, places requests and reads its views and map. Because
 * listener updates arrive asynchronously, each test polls with Entorno.esperar before checking
 * labels, markers, polylines, notifications and database nodes. asignar is the shared step that
 * brings a request to the assigned state, and mapaComoAlInicio checks the reset after a trip ends.
 */
package com.pelnevex.lauet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import servicio.FirebaseServicioTaxista;

import static com.pelnevex.lauet.Pasajero.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 7: the client follows the trip; the test plays the driver's device and the server. */
@RunWith(RobolectricTestRunner.class)
public class ViajeClienteTest {

    private Pasajero cliente;
    /**
     * A fresh client and driver for every test; tests that need more drivers create them locally.
     */
    private Chofer chofer;

    @Before
    public void iniciar() throws Exception {
        Entorno.iniciar();
        cliente = new Pasajero();
        chofer = new Chofer(EMPRESA, 1);
    }

    @After
    public void cerrar() {
        cliente.cerrar();
    }

    /** A photo the driver's device uploaded: a PNG the test serves from a file URL. */
    private static String foto() throws Exception {
        File archivo = File.createTempFile("chofer", ".png");
        archivo.deleteOnExit();
        // A real 8x8 PNG so the image can be decoded into a BitmapDrawable, which taxiAsignado
        // waits for on imgChofer and imgVehiculo; deleteOnExit removes the file when the JVM ends.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", archivo);
        return archivo.toURI().toString();
    }

    /** The request taken by the driver, who stands at (lat, lng); returns when the driver panel shows. */
    private void asignar(String clave, double lat, double lng) throws Exception {
        // The position is written before the acceptance so there is a taxi location to place the
        // marker at as soon as the request is assigned.
        chofer.posicion(lat, lng, 2);
        chofer.aceptar(clave, cliente.uid, foto());
        // Both the panel and a marker at the driver's point must show before returning, so callers
        // can read the map at once.
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyout_taxista_recibido)
                && marcador(cliente.mapa(), lat, lng) != null, 10000));
    }

    /** The map back to its first state after a trip ends: no driver panel, trip or taxi marker at (lat, lng). */
    private void mapaComoAlInicio(double lat, double lng) {
        assertFalse(cliente.visible(R.id.lyout_taxista_recibido));
        assertTrue(cliente.visible(R.id.imgViewPedir));
        assertTrue(cliente.visible(R.id.lyout_destino));
        // Besides the views, the static request id, the client's actividades node and the taxi
        // marker must all be cleared, not only hidden.
        assertNull(HomePrincipalCliente.getIdSolicitud());
        assertNull(leer("actividades/" + EMPRESA + "/" + cliente.uid));
        assertNull(HomePrincipalCliente.getMarkerTaxista());
        assertNull(marcador(cliente.mapa(), lat, lng));
    }

    private static Polyline linea(GoogleMap mapa, LatLng desde, LatLng hasta) {
        // Matches only a two-point line with exactly these ends in this order, which tells the
        // driver-to-pickup line apart from polylines with more points.
        for (Polyline p : mapa.getPolylines())
            if (p.getPoints().size() == 2 && p.getPoints().get(0).equals(desde) && p.getPoints().get(1).equals(hasta)) return p;
        return null;
    }

    private static ShadowNotificationManager avisos() {
        // The Robolectric shadow of the notification manager, through which tests read and count
        // the posted notifications.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Item 1: taxi assigned: the driver panel with photos, the taxi following ultimaPosicion, its line to the pickup and the ETA. */
    @Test
    public void taxiAsignado() throws Exception {
        cliente.abrir(18.4400, -69.9600);
        String clave = cliente.pedir("Porton azul");
        // The driver stands 0.009 degrees of latitude north of the pickup, about 1 km, which the
        // km label is expected to show as 1.0 km.
        asignar(clave, 18.4490, -69.9600);
        GoogleMap mapa = cliente.mapa();
        assertEquals("Taxista en camino", cliente.texto(R.id.lblEstatus));
        assertEquals("Ana Gomez", cliente.texto(R.id.txtNombreChofer));
        assertEquals("" + chofer.unidad, cliente.texto(R.id.txtUnidad));
        assertEquals("A" + chofer.unidad, cliente.texto(R.id.txtMatricula));
        assertEquals("Toyota", cliente.texto(R.id.txtVehiculo));
        assertFalse(cliente.visible(R.id.lyout_enviando_solicitud));
        assertEquals(R.drawable.carrito_taxista, marcador(mapa, 18.4490, -69.9600).getIcon().getResourceId());
        assertEquals(R.drawable.ic_punto_a, marcador(mapa, 18.4400, -69.9600).getIcon().getResourceId());
        assertNotNull(linea(mapa, new LatLng(18.4490, -69.9600), new LatLng(18.4400, -69.9600)));
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.txtKm).equals("1.0 km"), 10000));
        assertEquals("2 mins", cliente.texto(R.id.txtTiempo));
        assertTrue(Entorno.esperar(() -> ((ImageView) cliente.vista(R.id.imgChofer)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) cliente.vista(R.id.imgVehiculo)).getDrawable() instanceof BitmapDrawable, 10000));

        // A new position must move the marker, not add one: the old point loses its marker and the
        // line to the pickup is redrawn from the new point only.
        chofer.posicion(18.4450, -69.9600, 2);
        assertTrue(Entorno.esperar(() -> marcador(mapa, 18.4450, -69.9600) != null, 5000));
        assertNull(marcador(mapa, 18.4490, -69.9600));
        assertNotNull(linea(mapa, new LatLng(18.4450, -69.9600), new LatLng(18.4400, -69.9600)));
        assertNull(linea(mapa, new LatLng(18.4490, -69.9600), new LatLng(18.4400, -69.9600)));
    }

    /** Item 2: estados 3 (alert and notification), 4 (aboard), 5 (trip line, B and route), 6 (invoice in the finished panel). */
    @Test
    public void estadosDelViaje() throws Exception {
        cliente.abrir(18.4300, -69.9700);
        String clave = cliente.pedirHasta(18.4600, -69.9700);
        asignar(clave, 18.4350, -69.9700);
        GoogleMap mapa = cliente.mapa();

        // The driver moves to within 0.0001 degrees of the pickup before arriving, and once estado
        // 3 arrives no line to the pickup may remain.
        chofer.posicion(18.4301, -69.9700, 2);
        Chofer.estado(clave, 3);
        assertTrue(Entorno.esperar(() -> "El chofer ya llego.".equals(alerta()), 5000));
        assertEquals("El chofer ya llego", cliente.texto(R.id.lblEstatus));
        assertTrue(cliente.visible(R.id.lyoutCancelar));
        assertEquals("El taxista ya llego", shadowOf(avisos().getAllNotifications().get(0)).getContentText());
        assertNull("sin linea al punto de recogida", linea(mapa, new LatLng(18.4301, -69.9700), new LatLng(18.4300, -69.9700)));

        // Estado 4 must clear the arrival alert and the notification posted at estado 3, and
        // disable cancelling.
        Chofer.estado(clave, 4);
        assertTrue(Entorno.esperar(() -> "Abordo".equals(cliente.texto(R.id.lblEstatus)), 5000));
        assertFalse(cliente.vista(R.id.btnCancelarServicio).isEnabled());
        assertNull(alerta());
        assertEquals(0, avisos().size());

        Chofer.estado(clave, 5);
        assertTrue(Entorno.esperar(() -> "En Servicio".equals(cliente.texto(R.id.lblEstatus)), 5000));
        assertEquals(R.drawable.ic_punto_b, marcador(mapa, 18.4600, -69.9700).getIcon().getResourceId());
        // The destination is 0.03 degrees of latitude north of the pickup, about 3.3 km, which is
        // the label expected.
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.kmAproximado).equals("3.3 Km"), 10000));
        chofer.posicion(18.4400, -69.9700, 2);
        // In service the line runs from the arrival point to the driver's new position rather than
        // to the pickup.
        assertTrue(Entorno.esperar(() -> linea(mapa, new LatLng(18.4301, -69.9700), new LatLng(18.4400, -69.9700)) != null, 5000));

        // The invoice is written before estado 6 so the finished panel has its figures when it
        // opens; the values asserted below come from what factura writes.
        chofer.factura(clave);
        Chofer.estado(clave, 6);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyoutServicioFinalizado), 5000));
        assertEquals("5.2", cliente.texto(R.id.txtKmRecorrido));
        assertEquals("12 min", cliente.texto(R.id.txtTiempoRecorrido));
        assertEquals("148", cliente.texto(R.id.txtFacturado));
        assertEquals("148", cliente.texto(R.id.txtMontoTotal));
        assertEquals("0", cliente.texto(R.id.txtParadaRecorrida));
        assertEquals("Ana Gomez", cliente.texto(R.id.txtNombreTaxista));
    }

    /** Item 3: finished: card, then cash, written to the invoice, confirmed, 4 stars and a comment in calificaciones, the map back. */
    @Test
    public void pagoYCalificacion() throws Exception {
        cliente.abrir(18.4200, -69.9800);
        String clave = cliente.pedir("Colmado");
        asignar(clave, 18.4201, -69.9800);
        String factura = chofer.factura(clave);
        Chofer.estado(clave, 6);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyoutServicioFinalizado), 5000));
        String ruta = "factura/" + chofer.empresa + "/" + factura;

        cliente.clic(R.id.btnTarjeta);
        // Each click writes metodo to the invoice at once: card writes 1, then cash overwrites it
        // with 2. The database returns whole numbers as Long, hence Long.valueOf rather than an
        // int.
        assertTrue(Entorno.esperar(() -> Long.valueOf(1).equals(nodo(ruta).get("metodo")), 5000));
        cliente.clic(R.id.btnEfectivo);
        assertTrue(Entorno.esperar(() -> Long.valueOf(2).equals(nodo(ruta).get("metodo")), 5000));
        cliente.clic(R.id.btnConfirmar);
        // Confirming sets estatus to 2 and moves on to the rating panel.
        assertTrue(Entorno.esperar(() -> Long.valueOf(2).equals(nodo(ruta).get("estatus")), 5000));
        assertTrue(cliente.visible(R.id.lyoutCalificacion));

        cliente.clic(R.id.imgEstrellaCal4);
        ((TextView) cliente.vista(R.id.txtNotaCalificacion)).setText("Muy amable");
        cliente.clic(R.id.btnEnviar);
        // Read right after the click with no wait; exactly one entry must exist under the driver's
        // node, whatever its key.
        Map<String, Object> calificaciones = nodo("calificaciones/" + chofer.empresa + "/cliente_a_taxista/" + chofer.uid);
        assertEquals(1, calificaciones.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> calificacion = (Map<String, Object>) calificaciones.values().iterator().next();
        assertEquals(4L, calificacion.get("calificacion"));
        assertEquals("Muy amable", calificacion.get("comentario"));
        assertEquals(cliente.uid, calificacion.get("id_cliente"));
        assertEquals(clave, calificacion.get("solicitud_id"));
        // fecha must be numeric, so a time value was written and not text.
        assertTrue(calificacion.get("fecha") instanceof Long);

        // Sending the rating closes the finished panel and brings the map back.
        assertFalse(cliente.visible(R.id.lyoutServicioFinalizado));
        mapaComoAlInicio(18.4200, -69.9800);
    }

    /** Item 2, estado 7: the driver cancels: the alert, then the map back to its first state. */
    @Test
    public void canceladoPorElChofer() throws Exception {
        cliente.abrir(18.4100, -69.9900);
        String clave = cliente.pedir("Colmado");
        asignar(clave, 18.4150, -69.9900);
        Chofer.estado(clave, 7);
        assertTrue(Entorno.esperar(() -> "El servicio ha sido cancelado.".equals(alerta()), 5000));
        // The map is only checked after the alert is accepted.
        pulsarEnAlerta(R.id.btnAceptar);
        assertNull(alerta());
        mapaComoAlInicio(18.4100, -69.9900);
    }

    /** Item 4: calling the driver from the options panel, then cancelling the assigned trip (estado 8). */
    @Test
    public void llamarYCancelarViajeAsignado() throws Exception {
        cliente.abrir(18.4000, -70.0000);
        String clave = cliente.pedir("Colmado");
        asignar(clave, 18.4050, -70.0000);

        cliente.clic(R.id.btnMasOpciones);
        assertTrue(cliente.visible(R.id.lyoutOpciones));
        cliente.clic(R.id.lyoutIcollamarChof);
        // The call goes through a confirm alert; only accepting it starts the ACTION_CALL activity
        // with the driver's number and closes the options panel.
        assertEquals("Deseas continuar con la llamada? .", alerta());
        pulsarEnAlerta(R.id.btnAceptar);
        Intent llamada = shadowOf(cliente.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:8095550199", llamada.getDataString());
        assertFalse(cliente.visible(R.id.lyoutOpciones));

        // Cancelling also asks for confirmation; the estado 8 it writes is read back without
        // waiting, and the map resets.
        cliente.clic(R.id.btnCancelarEstimado);
        assertEquals("Deseas continuar con la cancelación? .", alerta());
        pulsarEnAlerta(R.id.btnAceptar);
        assertEquals(8L, nodo("solicitudes/" + EMPRESA + "/" + clave).get("estado"));
        mapaComoAlInicio(18.4000, -70.0000);
    }

    /**
     * S1: after a cancelled trip (restored once by the home opened again), a late write of its driver
     * (estado 3, racing the cancel) must not touch the next request: its search goes on and no arrival is shown.
     */
    @Test
    public void viajeCanceladoNoTocaLaSolicitudNueva() throws Exception {
        cliente.abrir(18.3900, -70.0100);
        String vieja = cliente.pedir("Colmado");
        asignar(vieja, 18.3950, -70.0100);
        // The home opened again restores the trip, which leaves no listener behind.
        cliente.pantalla.pause().stop().destroy();
        cliente.abrir(18.3900, -70.0100);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyout_taxista_recibido), 10000));
        // The cancel goes through the restored trip's button and its confirm alert.
        cliente.clic(R.id.btnCancelarServicio);
        pulsarEnAlerta(R.id.btnAceptar);

        // Two new drivers at different distances north of the pickup (0.009 and 0.036 degrees),
        // named after the band that should offer each of them the new request.
        Chofer primeraBanda = new Chofer(EMPRESA, 1), segundaBanda = new Chofer(EMPRESA, 1);
        primeraBanda.posicion(18.3990, -70.0100, 1);
        segundaBanda.posicion(18.4260, -70.0100, 1);
        String nueva = cliente.pedir("Otra vez");
        // Waits until the first band's offer exists, so the late write below lands while the new
        // search is running.
        assertTrue(Entorno.esperar(() -> leer("servPersonal/" + EMPRESA + "/" + primeraBanda.uid + "/" + nueva) != null, 5000));
        // The late estado 3 on the old request; after 5 s the new request must still be searching
        // with no arrival alert, and the second band must have been offered it.
        Chofer.estado(vieja, 3);
        pasar(5);
        assertNull(alerta());
        assertEquals("Buscando...", cliente.texto(R.id.lblEstadoSolicitud));
        assertTrue(cliente.visible(R.id.lyout_enviando_solicitud));
        assertNotNull("la segunda banda a los 5 s", leer("servPersonal/" + EMPRESA + "/" + segundaBanda.uid + "/" + nueva));
    }

    /**
     * Item 5: the home opened again (its service still running) while a trip runs restores it in its state,
     * twice in one process (S3): first on the way (estado 2), then, after that trip ended, a second one in
     * service (estado 5).
     */
    @Test
    public void restaurarViajeEnCurso() throws Exception {
        cliente.abrir(18.3800, -70.0200);
        // The home is closed before the trip exists, so its state has to come from the database
        // when the home is opened again.
        cliente.pantalla.pause().stop().destroy();
        String primera = solicitudEnCurso(18.3800, -70.0200, 2);
        chofer.posicion(18.3850, -70.0200, 2);
        chofer.aceptar(primera, cliente.uid, foto());
        cliente.abrir(18.3800, -70.0200);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyout_taxista_recibido), 10000));
        assertEquals(primera, HomePrincipalCliente.getIdSolicitud());
        assertEquals("Taxista en camino", cliente.texto(R.id.lblEstatus));
        assertEquals("Ana Gomez", cliente.texto(R.id.txtNombreChofer));
        assertTrue(Entorno.esperar(() -> linea(cliente.mapa(), new LatLng(18.3850, -70.0200), new LatLng(18.3800, -70.0200)) != null, 5000));

        chofer.factura(primera);
        Chofer.estado(primera, 6);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyoutServicioFinalizado), 5000));
        // Confirming and sending without choosing stars close the first trip on the client before
        // the home goes.
        cliente.clic(R.id.btnConfirmar);
        cliente.clic(R.id.btnEnviar);
        cliente.pantalla.pause().stop().destroy();

        Chofer otro = new Chofer(EMPRESA, 1);
        String segunda = solicitudEnCurso(18.3700, -70.0300, 5);
        otro.posicion(18.3750, -70.0300, 2);
        otro.aceptar(segunda, cliente.uid, foto());
        // estado 5 is written again after aceptar, so the stored state is 5 when the home opens
        // and the restore must show the second driver's unit in service.
        Chofer.estado(segunda, 5);
        cliente.abrir(18.3750, -70.0300);
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyout_taxista_recibido), 10000));
        assertEquals(segunda, HomePrincipalCliente.getIdSolicitud());
        assertEquals("En Servicio", cliente.texto(R.id.lblEstatus));
        assertEquals("" + otro.unidad, cliente.texto(R.id.txtUnidad));
        // In service the cancel button stays disabled, as in the live flow of estadosDelViaje.
        assertFalse(cliente.vista(R.id.btnCancelarServicio).isEnabled());
    }

    /** A request as the client's app wrote it earlier, now in the given estado; returns its key. */
    private String solicitudEnCurso(double lat, double lng, int estado) {
        // push() is used only for a new unique key; the node is then written as a plain map
        // through escribir.
        String clave = FirebaseDatabase.getInstance().getReference("solicitudes/" + EMPRESA).push().getKey();
        // fecha is the server timestamp placeholder, which the database resolves when it stores
        // the node.
        escribir("solicitudes/" + EMPRESA + "/" + clave, mapa("direccion", "Calle", "ref", "Casa", "lat", lat, "lng", lng,
                "latDestino", 0, "lngDestino", 0, "estado", estado, "tipoVehiculo", 1, "idUsuario", cliente.uid,
                "empresa", EMPRESA, "fecha", ServerValue.TIMESTAMP));
        return clave;
    }

    /** Item 6, client home: the update prompt for a newer version in configuracion, the offline overlay while .info/connected is false. */
    @Test
    public void nuevaVersionYSinConexionCliente() throws Exception {
        cliente.abrir(18.3600, -70.0400);
        // The version is put back in finally, so a failing assert cannot leave 9.9 in
        // configuracion.
        try {
            actualizar("configuracion/" + EMPRESA, "version", "9.9");
            assertTrue(Entorno.esperar(() -> alerta() != null, 5000));
            assertEquals("Hay una nueva version disponible (9.9). Su version es la 1.0.", alerta());
            pulsarEnAlerta(R.id.btnAceptar);
            // Accepting the prompt opens the market details URI for the app's package.
            assertEquals("market://details?id=com.pelnevex.lauet", shadowOf(cliente.home).getNextStartedActivity().getDataString());
        } finally {
            actualizar("configuracion/" + EMPRESA, "version", "1.0");
        }
        sinConexion(() -> cliente.visible(R.id.lyoutSinConexion), cliente.mapa(), cliente.home.getNavDrawerLayout());
    }

    /** Item 6, driver home: the same prompt from FirebaseServicioTaxista, the same overlay. */
    @Test
    public void nuevaVersionYSinConexionTaxista() throws Exception {
        ActivityController<HomePrincipalTaxista> pantalla = abrirTaxista();
        HomePrincipalTaxista home = pantalla.get();
        try {
            actualizar("configuracion/" + EMPRESA, "version", "9.9");
            assertTrue(Entorno.esperar(() -> alerta() != null, 5000));
            assertEquals("Hay una nueva versión (9.9). Versión instalada: 1.0.", alerta());
            pulsarEnAlerta(R.id.btnAceptar);
            assertEquals("market://details?id=com.pelnevex.lauet", shadowOf(home).getNextStartedActivity().getDataString());
        } finally {
            actualizar("configuracion/" + EMPRESA, "version", "1.0");
        }
        sinConexion(() -> home.findViewById(R.id.lyoutSinConexion).getVisibility() == View.VISIBLE,
                home.getmMap(), home.getNavDrawerLayout());
        // The driver service's listener is closed before the home goes, so it does not outlive
        // this test.
        FirebaseServicioTaxista.cerrarListener();
        pantalla.pause().stop().destroy();
    }

    /**
     * The connection drops: the overlay covers the map and locks it and the drawer. The service then forces a
     * reconnection (goOffline, goOnline), which the stand-in grants on the main looper: the overlay goes again.
     */
    private static void sinConexion(BooleanSupplier capa, GoogleMap mapa, DrawerLayout menu) {
        try {
            FirebaseDatabase.getInstance().goOffline();
            assertTrue(pasoAPaso(capa));
            assertFalse(mapa.getUiSettings().isScrollGesturesEnabled());
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, menu.getDrawerLockMode(Gravity.START));
            // The condition never holds, so this only lets about 100 ms pass for the reconnection;
            // then the overlay must be gone and map gestures enabled again.
            Entorno.esperar(() -> false, 100);
            assertFalse(capa.getAsBoolean());
            assertTrue(mapa.getUiSettings().isScrollGesturesEnabled());
        } finally {
            // goOnline in finally leaves the database connected even when an assert fails, and the
            // short wait lets that settle before the next test.
            FirebaseDatabase.getInstance().goOnline();
            Entorno.esperar(() -> false, 50);
        }
    }
}
