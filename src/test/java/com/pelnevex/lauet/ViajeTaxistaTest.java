/*
 * Robolectric tests that drive the driver's home screen through a Taxista helper, t, which is
 * built before each test and closed after it. Each test places requests with t.pedir and moves the
 * trip on with t.estado and the state button's labels. It feeds GPS fixes with posicion, then
 * checks both the screen and database nodes, read with leer or polled with esperar. enServicio is
 * the shared setup that leaves a trip in service with two fixes recorded, and marcas counts map
 * markers by icon and latitude. Client ids carry System.nanoTime(), so each run writes under new
 * client paths.
 */
package com.pelnevex.lauet;

import static com.pelnevex.lauet.Taxista.EMPRESA;
import static com.pelnevex.lauet.Taxista.LAT;
import static com.pelnevex.lauet.Taxista.LNG;
import static com.pelnevex.lauet.Taxista.esperar;
import static com.pelnevex.lauet.Taxista.posicion;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servicio.FirebaseServicioTaxista;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 6, jobs 4-7: the trip from the driver's side, its fare, handover, street trips and restoring. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTaxistaTest {
    /** The client's destination; the trip's fixes pass the seed's Puente Central (18.4790, -69.8740). */
    private static final double LAT_DESTINO = 18.4790, LNG_DESTINO = -69.8600;
    private Taxista t;

    @Before
    public void antes() throws Exception {
        // A fresh helper for each test. JUnit runs despues even when a test fails, so cerrar is
        // always reached.
        t = new Taxista();
    }

    @After
    public void despues() throws Exception {
        t.cerrar();
    }

    /** A request with destination, taken and driven to state 5 with the fixes of the way there. */
    private String enServicio(String cliente, String promocion, int promocionId) {
        // The pickup is 0.005° north of LAT and LNG. The three presses that follow are the ones
        // estadosDelViajeYParadas expects to reach estados 3, 4 and 5.
        String key = t.pedir(LAT + 0.005, LNG, LAT_DESTINO, LNG_DESTINO, promocion, promocionId, cliente);
        t.tomar();
        t.estado("Abordar");
        t.estado("Iniciar Servicio");
        t.estado("Finalizar Servicio");
        // These two fixes are about 2.16 km apart: 0.004° of latitude is about 0.45 km, and 0.02°
        // of longitude at 18.5° N is about 2.11 km. The second fix is on the bridge's latitude,
        // west of -69.874, so any later fix east of -69.874 crosses the bridge.
        posicion(18.4750, -69.9000);
        posicion(18.4790, -69.8800);
        return key;
    }

    /**
     * Counts markers whose icon resource equals icono and whose latitude is within 1e-6 of lat.
     * Longitude is not compared. Markers with no icon are skipped before getResourceId is read.
     */
    private static int marcas(GoogleMap mapa, int icono, double lat) {
        int n = 0;
        for (Marker m : mapa.getMarkers())
            if (m.getIcon() != null && m.getIcon().getResourceId() == icono && Math.abs(m.getPosition().latitude - lat) < 1e-6) n++;
        return n;
    }

    /** Estoy aquí (3), Abordar (4: markers A/B and the route to the destination), Iniciar (5: timer, tracked km), Parada / Continuar. */
    @Test
    public void estadosDelViajeYParadas() throws Exception {
        HomePrincipalTaxista h = t.entrar();
        String key = t.pedir(LAT + 0.005, LNG, LAT_DESTINO, LNG_DESTINO, "N/A", 0, "c-estados-" + System.nanoTime());
        t.tomar();
        t.estado("Abordar");
        // Abordar is expected to move the request to estado 3, and Iniciar Servicio to estado 4.
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 3));
        t.estado("Iniciar Servicio");
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 4));
        assertEquals("Destino", t.texto(R.id.lblRecogerDestino));
        // In estado 4 exactly one A marker is expected at the driver's latitude LAT, and exactly
        // one B marker at the destination.
        assertEquals(1, marcas(h.getmMap(), R.drawable.punto_a, LAT));
        assertEquals(1, marcas(h.getmMap(), R.drawable.punto_b, LAT_DESTINO));
        assertTrue(Entorno.esperar(() -> h.getmMap().getPolylines().size() == 1, 10000));
        t.estado("Finalizar Servicio");
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 5));
        assertTrue(t.visible(R.id.lyoutParada));
        // The stop timer must leave 00:00:00 within 5 s, which shows that the trip clock runs in
        // estado 5.
        assertTrue(Entorno.esperar(() -> !t.texto(R.id.txtParada).equals("00:00:00"), 5000));

        posicion(18.4750, -69.9000);
        posicion(18.4790, -69.8800);
        // The straight leg between the two fixes is about 2.157 km (0.45 km north, 2.11 km east).
        // That falls inside the 0.02 tolerance around 2.15, so this leg is expected to be the
        // distance tracked in service.
        assertEquals(2.15, h.calculadorDemillas(), 0.02);

        // The first press starts a stop and relabels the button Continuar. The second press ends
        // the stop, and the stop is then written under paradas.
        t.tocar(R.id.btnParada);
        assertEquals("Continuar", t.texto(R.id.btnParada));
        // A condition that never holds makes this a plain 2.5 s wait. The stop is therefore timed
        // at a whole number of seconds from 1 to 9, as the regex below allows.
        Entorno.esperar(() -> false, 2500);
        t.tocar(R.id.btnParada);
        assertEquals("Parada", t.texto(R.id.btnParada));
        assertTrue(Entorno.esperar(() -> leer("paradas/" + EMPRESA + "/" + key) != null, 5000));
        // Reads the first child under the request's paradas node; this test writes only one stop.
        Map<?, ?> parada = (Map<?, ?>) ((Map<?, ?>) leer("paradas/" + EMPRESA + "/" + key)).values().iterator().next();
        assertTrue(String.valueOf(parada.get("tiempo")).matches("00:00:0[1-9]"));
        // The stop's longitude is that of the last fix, -69.88, so the stop records where the car
        // stood.
        assertEquals(-69.88, ((Number) parada.get("lng")).doubleValue(), 1e-9);
    }

    /**
     * Finishing bills the tariff row for the km, the bridge crossed and the promo (verificar_promo, acc=2),
     * writes the invoice, estado 6 and the receipt; the client's payment method shows; rating the client
     * writes calificaciones and leaves the driver free.
     */
    @Test
    public void finalizarFacturarYCalificar() throws Exception {
        t.entrar();
        String cliente = "c-factura-" + System.nanoTime();
        // The promotion BIENVENIDO with id 1 is expected below to take 50 off the fare.
        String key = enServicio(cliente, "BIENVENIDO", 1);
        // Legs after enServicio: -69.88 to -69.865 is about 1.58 km and passes the bridge at
        // -69.874. Then -69.865 to -69.86 adds about 0.53 km.
        posicion(18.4790, -69.8650);
        posicion(LAT_DESTINO, LNG_DESTINO);
        t.tocar(R.id.btnEstado);
        assertTrue(t.visible(R.id.lyoutServicioFinalizado));
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 6));
        assertTrue(Entorno.esperar(() -> t.texto(R.id.txtMontoTotal).equals("110.0"), 10000));
        // 2.16 + 1.58 + 0.53 ≈ 4.27 km, shown with one decimal as 4.3.
        assertEquals("4.3", t.texto(R.id.txtKmRecorrido));
        assertEquals("160", t.texto(R.id.txtFacturado));
        // 160 billed minus 50 discounted gives the 110.0 total awaited above.
        assertEquals("50.0", t.texto(R.id.txtDescontado));

        String keyFactura = null;
        Map<?, ?> factura = null;
        // Scans all of the company's invoices for the one whose solicitud_key is this request.
        // That entry gives both the invoice key, used for later writes, and its fields.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) leer("factura/" + EMPRESA)).entrySet())
            if (key.equals(((Map<?, ?>) e.getValue()).get("solicitud_key"))) {
                keyFactura = (String) e.getKey();
                factura = (Map<?, ?>) e.getValue();
            }
        // assertEquals on objects needs the stored types: a Long for facturado and a Double for
        // montoTotal.
        assertEquals(160L, factura.get("facturado"));
        assertEquals(110.0, factura.get("montoTotal"));
        assertTrue(String.valueOf(factura.get("tarifaAdicional")).contains("Puente Central"));

        // The client chooses card (metodo 1) on the receipt.
        Taxista.escribir("factura/" + EMPRESA + "/" + keyFactura + "/metodo", 1);
        // A card payment is expected to show as a background on btnTarjeta and none on
        // btnEfectivo.
        assertTrue(Entorno.esperar(() -> t.vista(R.id.btnTarjeta).getBackground() != null && t.vista(R.id.btnEfectivo).getBackground() == null, 5000));

        t.tocar(R.id.btnConfirmar);
        assertTrue(t.visible(R.id.lyoutCalificacion));
        // The fourth star is the rating of 4 that is read back below.
        t.tocar(R.id.imgEstrellaCal4);
        ((EditText) t.vista(R.id.txtNotaCalificacion)).setText("Puntual");
        t.tocar(R.id.btnEnviar);
        assertTrue(Entorno.esperar(() -> leer("calificaciones/" + EMPRESA + "/taxista_a_cliente/" + cliente) != null, 5000));
        // Ratings sit under the client's id in taxista_a_cliente, one child per rating. Only the
        // first child is read.
        Map<?, ?> calificacion = (Map<?, ?>) ((Map<?, ?>) leer("calificaciones/" + EMPRESA + "/taxista_a_cliente/" + cliente)).values().iterator().next();
        assertEquals(4L, calificacion.get("calificacion"));
        assertEquals("Puntual", calificacion.get("comentario"));
        assertEquals(key, calificacion.get("solicitud_id"));

        assertFalse(t.vista(R.id.lyoutServicioFinalizado).isShown());
        assertFalse(t.vista(R.id.lyoutCalificacion).isShown());
        // After rating, the driver is back in estado 1 in ultimaPosicion, the activity and
        // choferesTemporales entries are gone, and the map fragment is in state 1.
        assertTrue(esperar("ultimaPosicion/" + EMPRESA + "/" + t.uid + "/estado", 1));
        assertNull(leer("actividades/" + EMPRESA + "/" + t.uid));
        assertNull(leer("choferesTemporales/" + EMPRESA + "/101"));
        assertEquals(1, HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());
        // The closed invoice no longer drives the screen.
        Taxista.escribir("factura/" + EMPRESA + "/" + keyFactura + "/metodo", 2);
        // The 300 ms wait lets the write arrive. btnEfectivo must still have no background,
        // because the closed invoice no longer changes the screen.
        Entorno.esperar(() -> false, 300);
        assertNull(t.vista(R.id.btnEfectivo).getBackground());
    }

    /** Calling the client, navigating to the pickup, and handing the request over (estado 7) back to free. */
    @Test
    public void llamarNavegarYRelevar() throws Exception {
        // Registers a Maps activity that answers VIEW intents with the google.navigation scheme,
        // so that such an intent resolves in Robolectric's package manager.
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mapas);
        IntentFilter navegar = new IntentFilter(Intent.ACTION_VIEW);
        navegar.addCategory(Intent.CATEGORY_DEFAULT);
        navegar.addDataScheme("google.navigation");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mapas, navegar);

        HomePrincipalTaxista h = t.entrar();
        String cliente = "c-relevo-" + System.nanoTime();
        Map<String, Object> perfil = new HashMap<>();
        perfil.put("nombre", "Ana");
        perfil.put("telefono", "809-555 12.34");
        Taxista.escribir("clientesTemporales/" + EMPRESA + "/" + cliente, perfil);
        String key = t.pedir(cliente);
        t.tomar();

        // Calling asks for confirmation first. The started ACTION_CALL keeps only the digits of
        // 809-555 12.34, giving tel:8095551234.
        t.tocar(R.id.lyoutIcollamarClte);
        Taxista.aceptar("continuar con la llamada");
        Intent llamada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:8095551234", llamada.getData().toString());

        // Navigation targets the pickup (LAT + 0.005, LNG) in driving mode, bound to the Maps
        // package registered above.
        t.tocar(R.id.btnGps);
        Intent ruta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:q=" + (LAT + 0.005) + "," + LNG + "&mode=d", ruta.getData().toString());
        assertEquals("com.google.android.apps.maps", ruta.getPackage());

        // Handing over asks for confirmation, then sets estado 7. The client panel, the activity
        // node, the request's notifiServicios entry and the held request id must all clear,
        // leaving the driver in state 1 with no client marker at the old pickup.
        t.tocar(R.id.lyoutIcoRelevo);
        Taxista.aceptar("relevar el servicio");
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 7));
        assertTrue(Entorno.esperar(() -> !t.vista(R.id.lyout_cliente_recibido).isShown(), 5000));
        assertTrue(Entorno.esperar(() -> leer("actividades/" + EMPRESA + "/" + t.uid) == null, 5000));
        assertTrue(Entorno.esperar(() -> leer("notifiServicios/" + EMPRESA + "/" + key) == null, 5000));
        assertNull(HomePrincipalTaxista.getIdSolicitud());
        assertEquals(1, HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());
        assertEquals(0, marcas(h.getmMap(), R.drawable.clte_ico, LAT + 0.005));

        // The next request shows its own client; it has no profile, so there is nobody to call.
        t.pedir(LAT - 0.005, LNG, 0, 0, "N/A", 0, "c-relevo2-" + System.nanoTime());
        // This pickup is south of the driver, so its client marker is told apart from the first
        // request's marker by latitude.
        t.tomar();
        assertTrue(Entorno.esperar(() -> marcas(h.getmMap(), R.drawable.clte_ico, LAT - 0.005) == 1, 5000));
        t.tocar(R.id.lyoutIcollamarClte);
        Taxista.aceptar("continuar con la llamada");
        // With no profile the call cannot be made, and the dialog's txtMensaje says so.
        TextView aviso = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMensaje);
        assertEquals("No se pudo realizar la llamada.", aviso.getText().toString());
    }

    /** A street trip without an app client: its own request (estado 9), answered for this driver, straight into service, billed. */
    @Test
    public void viajeDeCalleSinCliente() throws Exception {
        // A fresh start of the app: the service holds no request yet.
        FirebaseServicioTaxista.setSolicitud(null);
        t.entrar();
        // The anonymous-service icon asks for confirmation. Within 10 s the state button must read
        // Finalizar Servicio, so the trip goes straight into service.
        t.tocar(R.id.imgViewServAnonino);
        Taxista.aceptar("continuar con el nuevo servicio");
        assertTrue(Entorno.esperar(() -> t.texto(R.id.btnEstado).equals("Finalizar Servicio"), 10000));
        // The app made this request, not t.pedir, so its key is read from the screen.
        String key = HomePrincipalTaxista.getIdSolicitud();
        t.claves.add(key);
        Map<?, ?> solicitud = (Map<?, ?>) leer("solicitudes/" + EMPRESA + "/" + key);
        assertEquals("anonimo", solicitud.get("idUsuario"));
        assertEquals(9L, solicitud.get("estado"));
        // The respuesta node is checked only through its text form, which must contain
        // id_solicitud= followed by this key.
        assertTrue(String.valueOf(leer("respuesta/" + EMPRESA)).contains("id_solicitud=" + key));
        assertTrue(esperar("actividades/" + EMPRESA + "/" + t.uid + "/idSolicitud", key));
        assertTrue(t.vista(R.id.lyout_cliente_recibido).isShown());
        assertTrue(t.vista(R.id.lyoutParada).isShown());

        // Two fixes 0.004° north and 0.02° east of the pickup, so the trip has some distance to
        // bill.
        posicion(LAT + 0.005, LNG);
        posicion(LAT + 0.009, LNG + 0.02);
        t.tocar(R.id.btnEstado);
        assertTrue(t.visible(R.id.lyoutServicioFinalizado));
        // Only a change away from 0.00 is checked; the amount itself is not asserted.
        assertTrue(Entorno.esperar(() -> !t.texto(R.id.txtMontoTotal).equals("0.00"), 10000));
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 6));
    }

    /** The home reopened while the driver holds a request shows it in its state; after a handover, the request stays with the next driver. */
    @Test
    public void restaurarAlAbrirLaPantalla() throws Exception {
        t.entrar();
        String cliente = "c-restaura-" + System.nanoTime();
        // Only the client's permanent profile, no clientesTemporales entry.
        Map<String, Object> perfil = new HashMap<>();
        // The phone number used for the call below comes only from this clientes profile.
        perfil.put("nombre", "Luis");
        perfil.put("telefono", "809-555-0000");
        Taxista.escribir("clientes/" + cliente, perfil);
        String key = t.pedir(LAT + 0.005, LNG, LAT_DESTINO, LNG_DESTINO, "N/A", 0, cliente);
        t.tomar();
        t.estado("Abordar");
        // Destroying the activity and building a new one with setup() stands for reopening the
        // app. Entorno.arrancarServicios follows each rebuild before the screen is checked.
        t.home.pause().stop().destroy();

        // Reopened before the phone has a fix of its own.
        shadowOf(Taxista.gestor()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        t.home = Robolectric.buildActivity(HomePrincipalTaxista.class).setup();
        Entorno.arrancarServicios();
        // The restored screen must show the request in estado 3: the client panel, the button at
        // Abordar, the destination text and the held request id.
        assertTrue(t.visible(R.id.lyout_cliente_recibido));
        assertEquals("Abordar", t.texto(R.id.btnEstado));
        assertEquals("Destino " + key, t.texto(R.id.txtDireccion));
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
        t.tocar(R.id.lyoutIcollamarClte);
        Taxista.aceptar("continuar con la llamada");
        Intent llamada;
        // Earlier started activities may still be queued, so the loop skips ahead to the first
        // ACTION_CALL. 809-555-0000 becomes tel:8095550000.
        do llamada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (llamada != null && !Intent.ACTION_CALL.equals(llamada.getAction()));
        assertEquals("tel:8095550000", llamada.getData().toString());
        t.estado("Iniciar Servicio");
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 4));
        // In estado 4 the taxi marker is expected at the driver's latitude LAT.
        assertEquals(1, marcas(t.home.get().getmMap(), R.drawable.carrito_taxista, LAT));
        assertTrue(Entorno.esperar(() -> t.home.get().getmMap().getPolylines().size() == 1, 10000));
        // Opened again in service (5): restored once more, with its stop timer.
        t.estado("Finalizar Servicio");
        t.home.pause().stop().destroy();
        t.home = Robolectric.buildActivity(HomePrincipalTaxista.class).setup();
        Entorno.arrancarServicios();
        assertTrue(Entorno.esperar(() -> t.texto(R.id.btnEstado).equals("Finalizar Servicio"), 10000));
        assertTrue(t.visible(R.id.lyoutParada));
        assertEquals(5, HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());

        t.tocar(R.id.lyoutIcoRelevo);
        Taxista.aceptar("relevar el servicio");
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 7));
        assertTrue(Entorno.esperar(() -> !t.vista(R.id.lyout_cliente_recibido).isShown(), 5000));
        // The next driver's device takes the trip on.
        Taxista.escribir("solicitudes/" + EMPRESA + "/" + key + "/estado", 3);
        // After 500 ms the screen must still be closed with no request held: the request going
        // back to estado 3 for another driver does not reopen it here.
        Entorno.esperar(() -> false, 500);
        assertFalse(t.vista(R.id.lyout_cliente_recibido).isShown());
        assertNull(HomePrincipalTaxista.getIdSolicitud());
    }

    /** Restored in service (5), the trip timer goes on, a stop is timed and written, and the client's cancel comes through. */
    @Test
    public void restaurarEnServicioConParada() throws Exception {
        t.entrar();
        String key = enServicio("c-restaura5-" + System.nanoTime(), "N/A", 0);
        t.home.pause().stop().destroy();

        t.home = Robolectric.buildActivity(HomePrincipalTaxista.class).setup();
        Entorno.arrancarServicios();
        assertTrue(Entorno.esperar(() -> t.texto(R.id.btnEstado).equals("Finalizar Servicio"), 10000));
        assertTrue(t.visible(R.id.lyoutParada));
        // The stop works the same way on the restored screen: it is timed and written under
        // paradas.
        t.tocar(R.id.btnParada);
        assertEquals("Continuar", t.texto(R.id.btnParada));
        Entorno.esperar(() -> false, 2500);
        t.tocar(R.id.btnParada);
        assertTrue(Entorno.esperar(() -> leer("paradas/" + EMPRESA + "/" + key) != null, 5000));
        Map<?, ?> parada = (Map<?, ?>) ((Map<?, ?>) leer("paradas/" + EMPRESA + "/" + key)).values().iterator().next();
        assertTrue(String.valueOf(parada.get("tiempo")).matches("00:00:0[1-9]"));

        // The client's cancel still reaches the restored trip (the closed home's screen is told too).
        Taxista.escribir("solicitudes/" + EMPRESA + "/" + key + "/estado", 8);
        // Accepts each cancel dialog, and keeps accepting while another one appears within 500 ms,
        // since both the closed screen and the reopened one may show one.
        Taxista.aceptar("cancelado el servicio");
        while (Taxista.dialogo("cancelado el servicio", 500) != null)
            Taxista.aceptar("cancelado el servicio");
        assertFalse(t.vista(R.id.lyout_cliente_recibido).isShown());
        // The state button is back at its first label, Estoy aqui, and ultimaPosicion is back at
        // estado 1.
        assertEquals("Estoy aqui", t.texto(R.id.btnEstado));
        assertTrue(esperar("ultimaPosicion/" + EMPRESA + "/" + t.uid + "/estado", 1));
    }

    /** Restored after finishing (6), the receipt shows the fare of the trip to its end point again. */
    @Test
    public void restaurarServicioFinalizadoMuestraLaFactura() throws Exception {
        t.entrar();
        String key = enServicio("c-restaura6-" + System.nanoTime(), "N/A", 0);
        t.tocar(R.id.btnEstado);
        assertTrue(esperar("solicitudes/" + EMPRESA + "/" + key + "/estado", 6));
        assertTrue(Entorno.esperar(() -> !t.texto(R.id.txtMontoTotal).equals("0.00"), 10000));
        // The total is kept as shown before the screen is destroyed, so the reopened receipt must
        // show exactly the same text.
        String total = t.texto(R.id.txtMontoTotal);
        t.home.pause().stop().destroy();

        t.home = Robolectric.buildActivity(HomePrincipalTaxista.class).setup();
        Entorno.arrancarServicios();
        assertTrue(t.visible(R.id.lyoutServicioFinalizado));
        assertTrue(Entorno.esperar(() -> t.texto(R.id.txtMontoTotal).equals(total), 10000));
    }
}
