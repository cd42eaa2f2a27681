package com.pelnevex.lauet;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 8, job 3: FragmentChat, the embeddable chat, on the client home and the driver home. The driver's
 * test runs first, while this JVM has never started the client service.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FragmentChatTest {

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void tearDown() {
        Sesiones.cerrar();
    }

    @Test
    public void conversaYAlVolverRedibujaElHistorial() throws Exception {
        ActivityController<HomePrincipalCliente> casa = Sesiones.cliente();
        String key = FirebaseDatabase.getInstance().getReference("solicitudes/empresa").push().getKey();
        FragmentChat chat = abrir(casa.get(), key);

        ((EditText) chat.getView().findViewById(R.id.txtMensaje)).setText("Hola, ¿viene?");
        chat.getView().findViewById(R.id.btnEnviarMensaje).performClick();
        Sesiones.mensajeDe(key, "taxista-" + key, "Sí, voy");
        assertTrue(Entorno.esperar(() -> Sesiones.burbujas(chat.getView()).size() == 2, 3000));
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy"), Sesiones.burbujas(chat.getView()));
        String ruta = "mensajeria/empresa/servicios/" + key + "/";
        assertEquals(Sesiones.uid(), Entorno.leer(ruta + Sesiones.claveDe(ruta, "Hola, ¿viene?") + "/id"));

        casa.pause().resume();
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy"), Sesiones.burbujas(chat.getView()));

        // Opened again on the same trip: each message once, and one sent now outlasts a pause.
        chat.limpiar();
        FragmentChat otro = abrir(casa.get(), key);
        Entorno.esperar(() -> false, 500);
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy"), Sesiones.burbujas(otro.getView()));
        ((EditText) otro.getView().findViewById(R.id.txtMensaje)).setText("Ya salgo");
        otro.getView().findViewById(R.id.btnEnviarMensaje).performClick();
        casa.pause().resume();
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy", "D:Ya salgo"), Sesiones.burbujas(otro.getView()));
    }

    /** On the driver home, without a sub-channel, the fragment writes through the driver service's database. */
    @Test
    public void alTaxistaSinSubCanalEscribeEnSuCanal() throws Exception {
        HomePrincipalTaxista casa = Sesiones.taxista();
        FragmentChat chat = abrir(casa, null);
        String texto = "Sin solicitud " + System.nanoTime();
        ((EditText) chat.getView().findViewById(R.id.txtMensaje)).setText(texto);
        chat.getView().findViewById(R.id.btnEnviarMensaje).performClick();

        String clave = Sesiones.claveDe("mensajeria/empresa/servicios", texto);
        assertNotNull("el mensaje no está en mensajeria/empresa/servicios", clave);
        FirebaseDatabase.getInstance().getReference("mensajeria/empresa/servicios/" + clave).removeValue();
    }

    /** A FragmentChat on the trip channel, added to the home as a host adds it. */
    private static FragmentChat abrir(FragmentActivity casa, String subCanal) {
        FragmentChat chat = new FragmentChat();
        chat.setActivity(casa);
        chat.setCanal("servicios");
        chat.setSubCanal(subCanal);
        casa.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        return chat;
    }
}
