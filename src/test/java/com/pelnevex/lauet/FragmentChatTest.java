package com.pelnevex.lauet;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 8, job 3: FragmentChat, the embeddable chat, on the client home. */
@RunWith(RobolectricTestRunner.class)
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
        FragmentChat chat = new FragmentChat();
        chat.setActivity(casa.get());
        chat.setCanal("servicios");
        chat.setSubCanal(key);
        casa.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();

        ((EditText) chat.getView().findViewById(R.id.txtMensaje)).setText("Hola, ¿viene?");
        chat.getView().findViewById(R.id.btnEnviarMensaje).performClick();
        Sesiones.mensajeDe(key, "taxista-" + key, "Sí, voy");
        assertTrue(Entorno.esperar(() -> Sesiones.burbujas(chat.getView()).size() == 2, 3000));
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy"), Sesiones.burbujas(chat.getView()));
        String ruta = "mensajeria/empresa/servicios/" + key + "/";
        assertEquals(Sesiones.uid(), Entorno.leer(ruta + Sesiones.claveDe(ruta, "Hola, ¿viene?") + "/id"));

        casa.pause().resume();
        assertEquals(Arrays.asList("D:Hola, ¿viene?", "I:Sí, voy"), Sesiones.burbujas(chat.getView()));
    }
}
