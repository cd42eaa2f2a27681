/*
 * Tests the trip chat in ActivityChat between a client and a driver. Each test puts one side into
 * a trip with Sesiones and gets the trip key. It opens the chat from the map, sends through the
 * UI, and injects the other side's message with Sesiones.mensajeDe. It then checks the bubbles,
 * the records under mensajeria/empresa/servicios/<key>, the map's new-message icon and the
 * notification. Entorno.iniciar runs before each test and Sesiones.cerrar after it. Names built
 * from System.nanoTime keep each run's counterpart and trip apart.
 */
package com.pelnevex.lauet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servicio.FirebaseServicioTaxista;

/** Issue 8, job 1: the trip chat between client and driver (ActivityChat). */
@RunWith(RobolectricTestRunner.class)
public class ChatServicioTest {

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void tearDown() {
        Sesiones.cerrar();
    }

    @Test
    public void clienteYTaxistaSeEscriben() throws Exception {
        String taxista = "taxista-" + System.nanoTime();
        // clienteEnViaje returns the trip key, which names the folder holding this trip's
        // messages.
        String key = Sesiones.clienteEnViaje(taxista);
        View mapa = HomePrincipalCliente.getFragmentMapaCliente().getView();

        mapa.findViewById(R.id.lyoutIcoChatClte).performClick();
        ActivityChat chat = Sesiones.abrir(ActivityChat.class).get();
        Sesiones.enviar(chat, "Ya voy bajando");
        Sesiones.mensajeDe(key, taxista, "Estoy afuera");
        // The wait's result is not asserted. If the bubbles never reach two, the assertEquals
        // below fails and shows the whole list.
        Entorno.esperar(() -> Sesiones.burbujas(chat.getWindow().getDecorView()).size() == 2, 3000);

        assertEquals(Arrays.asList("D:Ya voy bajando", "I:Estoy afuera"), Sesiones.burbujas(chat.getWindow().getDecorView()));
        String ruta = "mensajeria/empresa/servicios/" + key + "/";
        // The driver's side is injected, so only the message typed here carries the signed-in uid
        // as its id.
        assertEquals(Sesiones.uid(), Entorno.leer(ruta + Sesiones.claveDe(ruta, "Ya voy bajando") + "/id"));
        // Sesiones.guardados gives one prefixed entry per message the chat kept, and both must
        // appear in sending order with different prefixes.
        assertEquals(Arrays.asList("1:Ya voy bajando", "2:Estoy afuera"), Sesiones.guardados(chat));

        // Closing with btnCerrar must finish the activity and set the map's imgNuevoMensaje to
        // INVISIBLE, not GONE.
        chat.findViewById(R.id.btnCerrar).performClick();
        assertTrue(chat.isFinishing());
        assertEquals(View.INVISIBLE, mapa.findViewById(R.id.imgNuevoMensaje).getVisibility());
    }

    @Test
    public void elTaxistaEscribeYElMensajeDelClienteLeAbreElChat() throws Exception {
        String cliente = "cliente-" + System.nanoTime();
        // The driver's side of a trip with a client whose name is unique to this run.
        String key = Sesiones.taxistaEnViaje(cliente);

        HomePrincipalTaxista.getFragmentMapaTaxista().getView().findViewById(R.id.imgNuevoMensaje).performClick();
        ActivityController<ActivityChat> chat = Sesiones.abrir(ActivityChat.class);
        Sesiones.enviar(chat.get(), "Voy para allá");
        // The first chat is closed and driven to destroyed. The next chat is therefore a new
        // instance that must rebuild the history from the database.
        chat.get().findViewById(R.id.btnCerrar).performClick();
        chat.pause().stop().destroy();

        Sesiones.mensajeDe(key, cliente, "¿Dónde está?");
        // Nothing is tapped here, so Sesiones.abrir must find the ActivityChat that the client's
        // message started on its own.
        ActivityChat otra = Sesiones.abrir(ActivityChat.class).get();
        EditText txt = otra.findViewById(R.id.txtMensaje);
        txt.setText("Llego en 2 minutos");
        // The third message is sent with the Enter key inside txtMensaje, not with a button, so
        // that path is tested too.
        txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Entorno.esperar(() -> Sesiones.burbujas(otra.getWindow().getDecorView()).size() == 3, 3000);
        assertEquals(Arrays.asList("D:Voy para allá", "I:¿Dónde está?", "D:Llego en 2 minutos"),
                Sesiones.burbujas(otra.getWindow().getDecorView()));
        String ruta = "mensajeria/empresa/servicios/" + key + "/";
        assertEquals(Sesiones.uid(), Entorno.leer(ruta + Sesiones.claveDe(ruta, "Llego en 2 minutos") + "/id"));
        List<String> textos = new ArrayList<>();
        // substring(2) drops a two-character prefix such as "1:" so that only the texts are
        // compared. Sorting removes order from the comparison. The three-item list fails if any
        // message was kept twice.
        for (String m : Sesiones.guardados(otra))
            textos.add(m.substring(2));
        Collections.sort(textos);
        assertEquals("cada mensaje se guarda una vez", Arrays.asList("Llego en 2 minutos", "Voy para allá", "¿Dónde está?"), textos);
    }

    @Test
    public void conElChatMinimizadoLlegaUnaNotificacion() throws Exception {
        String taxista = "taxista-" + System.nanoTime();
        String key = Sesiones.clienteEnViaje(taxista);
        View mapa = HomePrincipalCliente.getFragmentMapaCliente().getView();
        mapa.findViewById(R.id.imgNuevoMensaje).performClick();
        ActivityController<ActivityChat> chat = Sesiones.abrir(ActivityChat.class);
        // Pausing and stopping leaves the chat alive but not visible, the state in which a message
        // should raise a notification.
        chat.pause().stop();

        Sesiones.mensajeDe(key, taxista, "Ya llegué");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The trip chat's notification uses id 1, and the wait allows 3000 ms for it to exist.
        assertTrue(Entorno.esperar(() -> shadowOf(nm).getNotification(1) != null, 3000));
        Notification aviso = shadowOf(nm).getNotification(1);
        assertEquals("Ya llegué", shadowOf(aviso).getContentText().toString());
        // With the chat hidden, the map's new-message icon must be VISIBLE again.
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.imgNuevoMensaje).getVisibility());

        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(ActivityChat.class.getName(), abre.getComponent().getClassName());
        // The notification's intent is handed to the same stopped activity, which is then resumed.
        // The new message must be its only bubble.
        chat.newIntent(abre).restart().start().resume();
        assertEquals(Arrays.asList("I:Ya llegué"), Sesiones.burbujas(chat.get().getWindow().getDecorView()));
    }

    @Test
    public void sinSolicitudElChatDelTaxistaEscribeEnSuCanal() throws Exception {
        Sesiones.taxista();
        // The extras the driver's map puts while HomePrincipalTaxista.getIdSolicitud() is null.
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class)
                .putExtra("canal", "servicios").putExtra("empresa", "empresa").putExtra("tipo", 1)
                .putExtra("idUsuario", FirebaseServicioTaxista.getPerfil().getId());
        // Sesiones.abierta registers a controller built here with explicit extras, the same way
        // abrir does with started activities.
        ActivityController<ActivityChat> chat = Sesiones.abierta(Robolectric.buildActivity(ActivityChat.class, extras).setup());
        String texto = "Sin solicitud " + System.nanoTime();
        Sesiones.enviar(chat.get(), texto);

        // claveDe searches directly under mensajeria/empresa/servicios, with no trip key. A null
        // result means the message was written somewhere else.
        String clave = Sesiones.claveDe("mensajeria/empresa/servicios", texto);
        assertNotNull("el mensaje no está en mensajeria/empresa/servicios", clave);
        // The message is deleted so the shared channel does not collect test messages from run to
        // run.
        FirebaseDatabase.getInstance().getReference("mensajeria/empresa/servicios/" + clave).removeValue();
    }
}
