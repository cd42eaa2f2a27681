/*
 * Opens the launcher activity Inicio and the other screens under Robolectric and checks where each
 * one leads. With nothing stored, Inicio shows the client sign-in with a mode spinner. With a
 * stored login it starts the matching home and finishes; abrirDesdeInicio checks this and then
 * builds that home from the same intent. The driver route is prepared by a real sign-in of seed
 * unit 101, the client route by writing a login type and a client straight into the local
 * database.
 */
package com.pelnevex.lauet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import modelo.DataBaseLocal;
import modelo.RegistroCliente;
import servicio.FirebaseServicioClte;
import servicio.FirebaseServicioTaxista;

/** The start: the launcher's sign-in screen, its routing of a stored login, the mode switch and every screen opening. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void preparar() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void terminar() {
        // A driver session left open would answer the next test's sign-in of the same unit.
        FirebaseServicioTaxista.cerrarListener();
        FirebaseDatabase.getInstance().goOnline();
    }

    @Test
    public void sinLoginMuestraElIngresoDelCliente() {
        // setup runs create, start and resume, so any routing Inicio does has happened; no started
        // activity means it stays.
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        for (int id : new int[]{R.id.txtEmail, R.id.txtClave, R.id.btnEntrar, R.id.btnRegistrarme, R.id.lblRecuperarClave, R.id.spinnerModo})
            assertEquals(View.VISIBLE, inicio.findViewById(id).getVisibility());
        Spinner modo = inicio.findViewById(R.id.spinnerModo);
        // Cliente is selected by default; Taxista, at index 1, is the item cambiaAModoTaxista…
        // selects.
        assertEquals("Cliente", modo.getSelectedItem());
        assertEquals("Taxista", modo.getAdapter().getItem(1));
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void unLoginDeTaxistaAbreSuInicioConMapaPanelYServicio() throws Exception {
        // The seed driver signs in once; the next start of the app routes by the stored login.
        LoginActivityTaxista login = Robolectric.buildActivity(LoginActivityTaxista.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText("101");
        ((TextView) login.findViewById(R.id.password)).setText("taxi101");
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        // Only waits for sign-in to start its next screen without opening it, so the next app
        // start must route by the stored login.
        assertTrue(Entorno.esperar(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));

        HomePrincipalTaxista home = (HomePrincipalTaxista) abrirDesdeInicio(HomePrincipalTaxista.class);
        assertNotNull(home.findViewById(R.id.drawer_layout));
        assertTrue(Entorno.esperar(() -> home.getmMap() != null, 5000));
        assertNotNull(HomePrincipalTaxista.getFragmentMapaTaxista().getView());
        // peek leaves the service request queued, so arrancarServicios below can still create and
        // start it.
        assertEquals(FirebaseServicioTaxista.class.getName(), shadowOf(home).peekNextStartedService().getComponent().getClassName());

        // The operator chat opens over the driver's running service.
        Entorno.arrancarServicios();
        // The operator chat needs the service's chat database, so the test waits for it first.
        assertTrue(Entorno.esperar(() -> FirebaseServicioTaxista.getDbChatOperador() != null, 5000));
        Intent operador = new Intent(home, ActivityChatOperador.class).putExtra("canal", "1").putExtra("titulo", "Central");
        ActivityChatOperador chat = Robolectric.buildActivity(ActivityChatOperador.class, operador).setup().get();
        assertEquals("Central", ((TextView) chat.findViewById(R.id.lblOperador)).getText().toString());
    }

    @Test
    public void unLoginDeClienteAbreSuInicioConMapaPanelYServicio() throws Exception {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        // A login type of (1, 1) plus a stored client is enough for Inicio to route to
        // HomePrincipalCliente, as the assertion below checks.
        db.tipoLogin(1, 1);
        RegistroCliente cliente = new RegistroCliente();
        cliente.setId("uid-inicio");
        cliente.setNombre("Ana");
        cliente.setEmail("ana.inicio@correo.com");
        db.guardarCliente(cliente);
        db.cerrar();

        HomePrincipalCliente home = (HomePrincipalCliente) abrirDesdeInicio(HomePrincipalCliente.class);
        assertNotNull(home.findViewById(R.id.drawer_layout_cliente));
        assertTrue(Entorno.esperar(() -> home.getMmap() != null, 5000));
        assertNotNull(HomePrincipalCliente.getFragmentMapaCliente().getView());
        assertEquals(FirebaseServicioClte.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cambiaAModoTaxistaYVuelveConAtras() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        ((Spinner) inicio.findViewById(R.id.spinnerModo)).setSelection(1);
        // The spinner's listener runs through the looper; 100 ms of idling lets it start the
        // driver login.
        Entorno.esperar(() -> false, 100);
        Intent taxista = shadowOf(inicio).getNextStartedActivity();
        assertEquals(LoginActivityTaxista.class.getName(), taxista.getComponent().getClassName());
        assertTrue(inicio.isFinishing());

        LoginActivityTaxista login = Robolectric.buildActivity(LoginActivityTaxista.class, taxista).setup().get();
        // Back on the driver login returns to Inicio and finishes the login screen.
        login.onBackPressed();
        assertEquals(Inicio.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void lasDemasPantallasAbrenConSusRecursos() {
        // The same chat extras go to every screen; each one only has to build its content view
        // with them.
        Bundle chat = new Bundle();
        chat.putString("canal", "servicios");
        chat.putString("subCanal", "sol-pantallas");
        chat.putString("empresa", "empresa");
        chat.putInt("tipo", 1);
        chat.putString("idUsuario", "uid-pantallas");
        Class<?>[] pantallas = {LoginActivityTaxista.class, RegistroActivityTaxista.class, RegistroActivityCliente.class,
                ActivityChat.class, SimpleTabsActivity.class};
        for (Class<?> pantalla : pantallas) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtras(chat);
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) pantalla, intent).setup().get();
            assertNotNull(pantalla.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    /**
     * Builds Inicio, asserts it started the expected screen and is finishing, then builds that
     * screen from the same intent so its extras reach it.
     */
    private static Activity abrirDesdeInicio(Class<?> esperada) {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        assertTrue(inicio.isFinishing());
        @SuppressWarnings("unchecked")
        Activity home = Robolectric.buildActivity((Class<Activity>) esperada, intent).setup().get();
        return home;
    }
}
