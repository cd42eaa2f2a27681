/*
 * Robolectric tests that drive the client's home screen through a Pasajero helper and check both
 * the screen and the database nodes it writes. Each test opens the screen at a position, places
 * drivers with Chofer.posicion, acts through clicks and map moves, then waits with Entorno.esperar
 * for asynchronous results before asserting. Requests are read back from
 * solicitudes/<company>/<key> and offers to drivers from servPersonal/<company>/<driver>/<key>;
 * time-driven steps are advanced with pasar and pasarElMinuto. Entorno.iniciar and a new Pasajero
 * are set up before each test, and the Pasajero is closed after it.
 */
package com.pelnevex.lauet;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pelnevex.lauet.Pasajero.*;
import static org.junit.Assert.*;

/** Issue 5: the client asks for a taxi, from HomePrincipalCliente with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SolicitudClienteTest {

    /**
     * Replaced before every test and closed after it, so no screen state carries from one test to
     * the next.
     */
    private Pasajero cliente;

    @Before
    public void iniciar() throws Exception {
        Entorno.iniciar();
        cliente = new Pasajero();
    }

    @After
    public void cerrar() {
        cliente.cerrar();
    }

    /** Job 1: the own position, and the free taxis of the type asked shown and moved as markers. */
    @Test
    public void mapaConTaxisCercanos() throws Exception {
        // The camera must sit exactly on the opening position, checked to 1e-9 degrees.
        cliente.abrir(18.4500, -69.9500);
        GoogleMap mapa = cliente.mapa();
        assertTrue(mapa.isMyLocationEnabled());
        assertEquals(18.4500, mapa.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-69.9500, mapa.getCameraPosition().target.longitude, 1e-9);

        // Same company, vehicle types 1 and 3; only the type-1 driver is expected on the map.
        Chofer taxi = new Chofer(EMPRESA, 1), furgoneta = new Chofer(EMPRESA, 3);
        taxi.posicion(18.4510, -69.9510, 1);
        furgoneta.posicion(18.4520, -69.9520, 1);
        // The marker appears asynchronously, so the test polls for it for up to 5000 ms before
        // reading it.
        assertTrue(Entorno.esperar(() -> marcador(mapa, 18.4510, -69.9510) != null, 5000));
        Marker marcadorTaxi = marcador(mapa, 18.4510, -69.9510);
        assertEquals(R.drawable.carrito_taxista, marcadorTaxi.getIcon().getResourceId());
        // The type-3 van must never get a marker, even after the taxi's marker has appeared.
        assertNull("otro tipo de vehiculo", marcador(mapa, 18.4520, -69.9520));

        taxi.posicion(18.4530, -69.9530, 1);
        // The check uses == on the Marker, so the existing marker must move to the new point
        // rather than be replaced by a new one; the old point must then be empty.
        assertTrue(Entorno.esperar(() -> marcador(mapa, 18.4530, -69.9530) == marcadorTaxi, 5000));
        assertNull(marcador(mapa, 18.4510, -69.9510));
    }

    /** Job 1 for a client who allowed the location on an earlier run: no dialog, the taxis are shown all the same. */
    @Test
    public void taxisCercanosConElPermisoYaDado() throws Exception {
        // The grant is made before abrir, so the screen starts with the permission already held.
        permitirUbicacion();
        cliente.abrir(18.3500, -70.0500);
        Chofer taxi = new Chofer(EMPRESA, 1);
        taxi.posicion(18.3501, -70.0501, 1);
        assertTrue(Entorno.esperar(() -> marcador(cliente.mapa(), 18.3501, -70.0501) != null, 5000));
    }

    /** Job 2: pickup and destination chosen by moving the map, their addresses, markers A and B, the route's km, time and fare. */
    @Test
    public void origenDestinoYRuta() throws Exception {
        cliente.abrir(18.4600, -69.9400);
        GoogleMap mapa = cliente.mapa();
        cliente.clic(R.id.lyout_destino);
        // Before a destination is chosen, the opening position carries pickup marker A.
        assertEquals(R.drawable.ic_punto_a, marcador(mapa, 18.4600, -69.9400).getIcon().getResourceId());
        assertEquals("Mueva el mapa al destino", cliente.texto(R.id.lblTituloUbicacion));
        cliente.moverMapa(18.4900, -69.9400);
        cliente.clic(R.id.btnConfirmarUbicacion);
        assertEquals(R.drawable.ic_punto_b, marcador(mapa, 18.4900, -69.9400).getIcon().getResourceId());
        // Moving from latitude 18.4600 to 18.4900 is 0.03 degrees, about 3.3 km, which is the
        // distance expected once the route arrives.
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.kmAproximado).equals("3.3 Km"), 10000));
        assertEquals("Calle 18.4600 -69.9400", cliente.texto(R.id.lblOrigen));
        assertEquals("Calle 18.4900 -69.9400", cliente.texto(R.id.lblDestino));
        // The sector keeps two decimals of each coordinate, while the address labels keep four.
        assertEquals("Sector 18.46 -69.94", cliente.home.getTxtSectorTemp());
        assertEquals("7 mins", cliente.texto(R.id.tiempoAproximado));
        assertEquals("RD$ 120", cliente.texto(R.id.montoAproximado));

        // The pickup again, from its label: the map goes to A, the pin replaces it until confirmed.
        cliente.clic(R.id.lblOrigen);
        assertEquals("Mueva el mapa al punto de recogida", cliente.texto(R.id.lblTituloUbicacion));
        cliente.moverMapa(18.4700, -69.9400);
        cliente.clic(R.id.btnConfirmarUbicacion);
        // With the pickup now at 18.4700, the route to 18.4900 spans 0.02 degrees, about 2.2 km.
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.kmAproximado).equals("2.2 Km"), 10000));
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.lblOrigen).equals("Calle 18.4700 -69.9400"), 5000));
        // The pickup marker at the old point must be gone, not left beside the new one.
        assertNull(marcador(mapa, 18.4600, -69.9400));

        // The destination again, from its label.
        cliente.clic(R.id.lblDestino);
        assertEquals("Mueva el mapa al destino", cliente.texto(R.id.lblTituloUbicacion));
        cliente.moverMapa(18.5000, -69.9400);
        cliente.clic(R.id.btnConfirmarUbicacion);
        // 18.4700 to 18.5000 is again 0.03 degrees, so the distance returns to 3.3 km.
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.kmAproximado).equals("3.3 Km"), 10000));
        assertEquals(R.drawable.ic_punto_b, marcador(mapa, 18.5000, -69.9400).getIcon().getResourceId());

        // Back: no points, no route.
        cliente.clic(R.id.imgBack);
        assertNull(cliente.home.getMarkerPuntoA());
        assertNull(marcador(mapa, 18.4700, -69.9400));
        assertNull(marcador(mapa, 18.5000, -69.9400));
        assertEquals("", cliente.texto(R.id.lblDestino));
        assertEquals("RD$ 0", cliente.texto(R.id.montoAproximado));
        assertTrue(cliente.visible(R.id.lyout_destino));
    }

    /** Job 3, path A (imgViewPedir): the pickup address filled in, the request written, "Buscando...", the nearby taxis cleared. */
    @Test
    public void pedirDesdeLaPosicion() throws Exception {
        cliente.abrir(18.4700, -69.9300);
        Chofer cercano = new Chofer(EMPRESA, 1);
        cercano.posicion(18.4705, -69.9305, 2);
        // The driver's marker must be on the map first, so the later check proves that sending the
        // request removes it.
        assertTrue(Entorno.esperar(() -> marcador(cliente.mapa(), 18.4705, -69.9305) != null, 5000));

        // pedir returns the new request's key, used to read the stored request back as a map.
        String clave = cliente.pedir("Frente al parque");
        Map<String, Object> s = nodo("solicitudes/" + EMPRESA + "/" + clave);
        assertEquals("Calle 18.4700 -69.9300", s.get("direccion"));
        assertEquals("Frente al parque", s.get("ref"));
        assertEquals("Sector 18.47 -69.93", s.get("sector"));
        assertEquals(18.47, ((Number) s.get("lat")).doubleValue(), 1e-9);
        // Path A picks no destination, so latDestino is stored as 0.0.
        assertEquals(0.0, ((Number) s.get("latDestino")).doubleValue(), 0);
        // A new request is stored with estado 1; the cancel and timeout tests expect 0 and 8 on
        // the same field.
        assertEquals(1L, s.get("estado"));
        // ubicacionActual is 1 because the pickup is the client's own position; the far-pickup
        // test expects 0.
        assertEquals(1L, s.get("ubicacionActual"));
        assertEquals("N/A", s.get("codigoPromocional"));
        assertEquals(cliente.uid, s.get("idUsuario"));
        assertTrue(s.get("fecha") instanceof Long);
        assertTrue(cliente.visible(R.id.lyout_enviando_solicitud));
        assertNull("los taxis cercanos se quitan", marcador(cliente.mapa(), 18.4705, -69.9305));
    }

    /** Job 3, path B (btn_solicitar): the request carries pickup A and destination B. */
    @Test
    public void pedirConOrigenYDestino() throws Exception {
        cliente.abrir(18.4800, -69.9200);
        cliente.clic(R.id.lyout_destino);
        cliente.moverMapa(18.5000, -69.9200);
        cliente.clic(R.id.btnConfirmarUbicacion);
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.lblDestino).startsWith("Calle"), 10000));
        cliente.clic(R.id.btn_solicitar);
        // btn_solicitar first opens the request panel, with txtDireccion filled with the pickup's
        // address, and nothing is sent until btnAceptar.
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lyout_panel_solicitud) && cliente.texto(R.id.txtDireccion).equals("Calle 18.4800 -69.9200"), 10000));
        cliente.clic(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> "Buscando...".equals(cliente.texto(R.id.lblEstadoSolicitud)), 10000));
        // The request key is not returned on this path, so it is read from HomePrincipalCliente's
        // static getter.
        Map<String, Object> s = nodo("solicitudes/" + EMPRESA + "/" + HomePrincipalCliente.getIdSolicitud());
        assertEquals(18.48, ((Number) s.get("lat")).doubleValue(), 1e-9);
        assertEquals(18.50, ((Number) s.get("latDestino")).doubleValue(), 1e-9);
        assertEquals(-69.92, ((Number) s.get("lngDestino")).doubleValue(), 1e-9);
        assertEquals("Calle 18.5000 -69.9200", s.get("direccionDestino"));
        assertEquals(1L, s.get("ubicacionActual"));
    }

    /** Job 3: a pickup more than 0.2 km from the client's position asks first, and the request says so. */
    @Test
    public void pedirLejosDeLaPosicionAvisa() throws Exception {
        cliente.abrir(18.4900, -69.9100);
        cliente.moverMapa(18.5000, -69.9100);
        cliente.clic(R.id.imgViewPedir);
        // 18.4900 to 18.5000 is 0.01 degrees, about 1.1 km, well past 0.2 km, so the warning
        // appears before the panel.
        assertEquals("Esta solicitando un servicio fuera de su posición actual.", alerta());
        pulsarEnAlerta(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.txtDireccion).equals("Calle 18.5000 -69.9100"), 10000));
        cliente.clic(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> "Buscando...".equals(cliente.texto(R.id.lblEstadoSolicitud)), 10000));
        Map<String, Object> s = nodo("solicitudes/" + EMPRESA + "/" + HomePrincipalCliente.getIdSolicitud());
        // The request records a pickup away from the client's position with ubicacionActual 0.
        assertEquals(0L, s.get("ubicacionActual"));
        assertEquals(18.50, ((Number) s.get("lat")).doubleValue(), 1e-9);
    }

    /** Job 3: the promo code checked with verificar_promo.php, an invalid one's message, a valid one applied. */
    @Test
    public void codigoPromocional() throws Exception {
        cliente.abrir(18.5000, -69.9000);
        cliente.clic(R.id.imgViewPedir);
        assertTrue(Entorno.esperar(() -> cliente.texto(R.id.txtDireccion).startsWith("Calle"), 10000));
        ((TextView) cliente.vista(R.id.txtCodigoPromocional)).setText("NOVALE");
        cliente.clic(R.id.btnAceptar);
        // A re-enabled btnAceptar marks the end of the promo check; waiting only for the error
        // label could read the screen mid-check.
        assertTrue(Entorno.esperar(() -> cliente.visible(R.id.lblErrorPromo) && cliente.vista(R.id.btnAceptar).isEnabled(), 10000));
        assertEquals("El código promocional no es válido.", cliente.texto(R.id.lblErrorPromo));
        assertTrue(cliente.visible(R.id.lyout_panel_solicitud));
        // A rejected code keeps the panel open and sends nothing.
        assertFalse(cliente.visible(R.id.lyout_enviando_solicitud));

        ((TextView) cliente.vista(R.id.txtCodigoPromocional)).setText("BIENVENIDO");
        cliente.clic(R.id.btnAceptar);
        assertTrue(Entorno.esperar(() -> "Buscando...".equals(cliente.texto(R.id.lblEstadoSolicitud)), 10000));
        // After a valid code, the same label that showed the error now confirms the code.
        assertEquals("Codigo valido", cliente.texto(R.id.lblErrorPromo));
        Map<String, Object> s = nodo("solicitudes/" + EMPRESA + "/" + HomePrincipalCliente.getIdSolicitud());
        assertEquals("BIENVENIDO", s.get("codigoPromocional"));
        assertEquals(1L, s.get("tipoCodigoPromocional"));
        assertEquals(1L, s.get("codigoPromocionalId"));
    }

    /** Job 4: the free drivers of each distance band get servPersonal, band after band every 5 s, then other companies' drivers. */
    @Test
    public void busquedaDeChoferesPorBandas() throws Exception {
        cliente.abrir(18.3000, -69.7000);
        Chofer cerca = new Chofer(EMPRESA, 1), ocupado = new Chofer(EMPRESA, 1), medio = new Chofer(EMPRESA, 2),
                lejos = new Chofer(EMPRESA, 1), afiliado = new Chofer("otra", 1);
        // cerca is 0.009 degrees north, about 1.0 km; medio is 0.036 degrees, about 4.0 km; lejos
        // is 0.18 degrees, about 20 km.
        cerca.posicion(18.3090, -69.7000, 1);
        // Same spot as cerca but with 2 as the last argument; this driver must never get an offer.
        ocupado.posicion(18.3090, -69.7000, 2);
        medio.posicion(18.3360, -69.7000, 1);
        lejos.posicion(18.4800, -69.7000, 1);
        // A driver of another company, 0.009 degrees of longitude away, about 0.95 km at this
        // latitude.
        afiliado.posicion(18.3000, -69.7090, 1);
        String clave = cliente.pedir("Casa");
        Function<Chofer, Map<String, Object>> oferta =
                c -> nodo("servPersonal/" + c.empresa + "/" + c.uid + "/" + clave);

        // The nearest band is offered at once, before any simulated time passes.
        assertTrue(Entorno.esperar(() -> oferta.apply(cerca) != null, 5000));
        assertEquals(clave, oferta.apply(cerca).get("servicio_key"));
        assertEquals(18.30, ((Number) oferta.apply(cerca).get("lat")).doubleValue(), 1e-9);
        assertNull(oferta.apply(medio));
        assertNull(oferta.apply(afiliado));
        // Five simulated seconds open the second band, which reaches medio at about 4 km.
        pasar(5);
        assertNotNull("segunda banda a los 5 s", oferta.apply(medio));
        assertNull(oferta.apply(afiliado));
        // Time advances in 5 s steps until the other company's driver gets an offer, for at most 8
        // steps (40 s).
        for (int s = 0; s < 40 && oferta.apply(afiliado) == null; s += 5) pasar(5);
        // The offer sits under the driver's company path, but its empresa field names the
        // requesting company.
        assertEquals(EMPRESA, oferta.apply(afiliado).get("empresa"));
        assertNull(oferta.apply(ocupado));
        assertNull(oferta.apply(lejos));
    }

    /** Job 5: cancelling while waiting writes estado 0 and brings the map back to its first state. */
    @Test
    public void cancelarMientrasBusca() throws Exception {
        cliente.abrir(18.5100, -69.8900);
        String clave = cliente.pedir("Esquina");
        cliente.clic(R.id.btnCancelarSolicitudEnEspera);
        assertEquals("Seguro que desea cancelar la solicitud.", alerta());
        pulsarEnAlerta(R.id.btnAceptar);
        // Two simulated seconds let the cancel write land before the node is read.
        pasar(2);
        // Cancelling overwrites the request's estado with 0 rather than deleting the node.
        assertEquals(0L, nodo("solicitudes/" + EMPRESA + "/" + clave).get("estado"));
        assertNull(HomePrincipalCliente.getIdSolicitud());
        assertFalse(cliente.visible(R.id.lyout_enviando_solicitud));
        assertTrue(cliente.visible(R.id.imgViewPedir));
        assertTrue(cliente.visible(R.id.lyout_destino));
        // After confirming, no dialog may remain open.
        assertNull(alerta());
    }

    /** Job 5: after 60 s without a driver the request gets estado 8 and "Tiempo agotado intente nuevamente.". */
    @Test
    public void tiempoAgotado() throws Exception {
        cliente.abrir(18.5200, -69.8800);
        String clave = cliente.pedir("Esquina");
        // Advances past the 60 s wait, so the timeout fires with no driver found.
        pasarElMinuto();
        assertEquals("Tiempo agotado intente nuevamente.", alerta());
        // A timed-out request keeps its node, marked with estado 8.
        assertEquals(8L, nodo("solicitudes/" + EMPRESA + "/" + clave).get("estado"));
        assertNull(HomePrincipalCliente.getIdSolicitud());
        assertTrue(cliente.visible(R.id.imgViewPedir));
        assertFalse(cliente.visible(R.id.lyout_enviando_solicitud));
    }

    /** Job 4, a company without rangoDeLlamados, the first request of the process: the search runs within the configured km. */
    @Test
    public void sinRangoDeLlamadosBuscaDentroDelKm() throws Exception {
        // Clearing the static llamadosKm field through reflection makes the search start as it
        // would on the process's first request, not with whatever an earlier test left there.
        java.lang.reflect.Field rango = servicio.FirebaseServicioClte.class.getDeclaredField("llamadosKm");
        rango.setAccessible(true);
        rango.set(null, null);
        // The company's bands are saved before they are removed, so the finally block can write
        // them back for later tests.
        Map<String, Object> bandas = nodo("configuracion/rangoDeLlamados/" + EMPRESA);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("configuracion/rangoDeLlamados/" + EMPRESA).removeValue();
        try {
            cliente.abrir(18.2800, -69.6800);
            Chofer cerca = new Chofer(EMPRESA, 1), afiliado = new Chofer("otra", 1), lejos = new Chofer("otra", 1);
            cerca.posicion(18.2890, -69.6800, 1);
            afiliado.posicion(18.2800, -69.6890, 1);
            // 0.04 degrees of longitude east, about 4.2 km, which is expected to fall outside the
            // configured km.
            lejos.posicion(18.2800, -69.6400, 1);
            String clave = cliente.pedir("Casa");
            assertTrue(Entorno.esperar(() -> nodo("servPersonal/" + EMPRESA + "/" + cerca.uid + "/" + clave) != null, 5000));
            // All eight 5 s steps run, so a driver still without an offer at 40 s is taken as
            // never offered.
            for (int s = 0; s < 40; s += 5) pasar(5);
            assertNotNull(nodo("servPersonal/otra/" + afiliado.uid + "/" + clave));
            assertNull(nodo("servPersonal/otra/" + lejos.uid + "/" + clave));
        } finally {
            // Restoring in finally keeps the bands in place even when an assertion above fails.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference("configuracion/rangoDeLlamados/" + EMPRESA).setValue(bandas);
        }
    }
}
