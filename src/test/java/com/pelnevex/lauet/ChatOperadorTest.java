/*
 * Drives the driver's chat with the operators under Robolectric. Each test signs in as the driver
 * through Sesiones and writes operator messages straight into the database under unit U-101. It
 * then checks the operator list, the chat bubbles, the notification and the unread counter. Every
 * step acts on a view, takes the activity it started with Sesiones.abrir, and polls with
 * Entorno.esperar until the UI or database catches up; assertTrue fails when the wait returns
 * false. Entorno.iniciar must run before any session. tearDown closes the sessions and only then
 * deletes the unit's messages.
 */
package com.pelnevex.lauet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servicio.FirebaseServicioTaxista;

/** Issue 8, job 2: the driver's chat with the operators (SimpleTabsActivity, OneFragment, ActivityChatOperador). */
@RunWith(RobolectricTestRunner.class)
public class ChatOperadorTest {

    /**
     * Each test gets a new instance, so every test appends a different nanoTime to its texts, for
     * example "Bienvenido 123456". Bubbles left by an earlier test or run then cannot match the
     * assertions.
     */
    private final String n = "" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void tearDown() {
        Sesiones.cerrar();
        // Messages of the last 30 s count as new at the next sign-in: the next test starts without them.
        FirebaseDatabase.getInstance().getReference("mensajeria/empresa/chofOperador/U-101").removeValue();
    }

    @Test
    public void elTaxistaConversaConUnOperador() throws Exception {
        // Written before the driver signs in, and dated one hour (3600000 ms) back, outside the 30
        // s window named in tearDown.
        delOperador(1, "Central", "Bienvenido " + n, System.currentTimeMillis() - 3600000);
        HomePrincipalTaxista casa = Sesiones.taxista();

        // The indexes below depend on this order: Central is row 0 and Soporte is row 1, and
        // operadores has already waited for exactly two rows.
        ViewGroup lista = operadores(casa);
        assertEquals("Central", ((TextView) lista.getChildAt(0).findViewById(R.id.lblOpNombre)).getText().toString());
        assertEquals("Soporte", ((TextView) lista.getChildAt(1).findViewById(R.id.lblOpNombre)).getText().toString());
        // Tapping row 0 opens ActivityChatOperador, and its lblOperador must show the name from
        // the tapped row.
        lista.getChildAt(0).performClick();
        ActivityChatOperador chat = Sesiones.abrir(ActivityChatOperador.class).get();
        assertEquals("Central", ((TextView) chat.findViewById(R.id.lblOperador)).getText().toString());
        // In Sesiones.burbujas, "I:" marks a message from the other side and "D:" one the driver
        // sent; the assertion at the end of this test pairs them that way.
        assertTrue(Entorno.esperar(() -> ultimas(chat, 1).equals(Arrays.asList("I:Bienvenido " + n)), 3000));

        // Sesiones.claveDe finds the sent message under the operator's 01 folder by its text. The
        // message's id must equal the signed-in uid and its tipo must be 2, while delOperador
        // writes operator messages with tipo 1.
        Sesiones.enviar(chat, "Voy en camino " + n);
        String ruta = "mensajeria/empresa/chofOperador/U-101/01/";
        Map<?, ?> enviado = (Map<?, ?>) Entorno.leer(ruta + Sesiones.claveDe(ruta, "Voy en camino " + n));
        assertEquals(Sesiones.uid(), enviado.get("id"));
        assertEquals(2L, enviado.get("tipo"));

        // The reply is dated now. The wait checks the last two bubbles, so the driver's message
        // and the reply must both show, in that order.
        delOperador(1, "Central", "Recibido " + n, System.currentTimeMillis());
        assertTrue(Entorno.esperar(() -> ultimas(chat, 2).equals(Arrays.asList("D:Voy en camino " + n, "I:Recibido " + n)), 3000));
    }

    /**
     * The driver stays on the map while Soporte writes. The notification uses the operator id (2)
     * as its id and the operator name as its title, and the counter rises by one. Opening that
     * operator's chat then clears its marker and sets the counter to "0".
     */
    @Test
    public void fueraDelChatElMensajeAvisaYMarcaAlOperador() throws Exception {
        HomePrincipalTaxista casa = Sesiones.taxista();
        TextView contador = casa.findViewById(R.id.lblContMsg);
        // The counter starts from whatever earlier messages left; for example, "3" before the
        // message means "4" is expected after it.
        int antes = Integer.parseInt(contador.getText().toString());

        delOperador(2, "Soporte", "Pase por la oficina " + n, System.currentTimeMillis());
        Notification aviso = aviso(2, "Pase por la oficina " + n);
        assertEquals("Soporte", shadowOf(aviso).getContentTitle().toString());
        assertEquals("" + (antes + 1), contador.getText().toString());

        ViewGroup lista = operadores(casa);
        // Only Soporte's row (index 1) must show imgMsjActivo. Central's row passes with any
        // visibility other than VISIBLE.
        assertNotEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.imgMsjActivo).getVisibility());
        assertEquals(View.VISIBLE, lista.getChildAt(1).findViewById(R.id.imgMsjActivo).getVisibility());
        lista.getChildAt(1).performClick();
        ActivityChatOperador chat = Sesiones.abrir(ActivityChatOperador.class).get();
        assertTrue(Entorno.esperar(() -> ultimas(chat, 1).equals(Arrays.asList("I:Pase por la oficina " + n)), 3000));
        // Opening Soporte's chat must remove key 2 from the map that FirebaseServicioTaxista keeps
        // per operator id.
        assertFalse(FirebaseServicioTaxista.getHashMapImgOperador().containsKey(2));
        assertEquals("0", contador.getText().toString());
    }

    @Test
    public void elAvisoDeOtroOperadorAbreSuConversacion() throws Exception {
        HomePrincipalTaxista casa = Sesiones.taxista();
        operadores(casa).getChildAt(0).performClick();
        // The test keeps the controller rather than just the activity, so the notification's
        // intent can be handed to this running Central chat through newIntent.
        ActivityController<ActivityChatOperador> chat = Sesiones.abrir(ActivityChatOperador.class);

        delOperador(2, "Soporte", "¿Me copia? " + n, System.currentTimeMillis());
        // The notification's PendingIntent is read back as the Intent it was built from; its flags
        // choose the branch below.
        Intent abre = shadowOf(aviso(2, "¿Me copia? " + n).contentIntent).getSavedIntent();
        // As Android: a SINGLE_TOP intent for the screen on top goes to that screen, any other opens a new one.
        ActivityChatOperador arriba = (abre.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                ? chat.newIntent(abre).get()
                : Sesiones.abierta(Robolectric.buildActivity(ActivityChatOperador.class, abre).setup()).get();
        // Whichever branch ran, the screen on top must show Soporte and its message, not the
        // Central conversation that was open.
        assertEquals("Soporte", ((TextView) arriba.findViewById(R.id.lblOperador)).getText().toString());
        assertTrue(Entorno.esperar(() -> ultimas(arriba, 1).equals(Arrays.asList("I:¿Me copia? " + n)), 3000));
    }

    /** A message an operator writes to unit 101. */
    private static void delOperador(int id, String nombre, String texto, long fecha) {
        // push() adds a new unique child under "0" + id, so id 1 writes to .../U-101/01, the
        // folder the first test reads back. An id above 9 would give a three-character folder such
        // as "010". fecha is in epoch milliseconds, and tipo and estado are both 1.
        FirebaseDatabase.getInstance().getReference("mensajeria/empresa/chofOperador/U-101/0" + id).push()
                .setValue(Sesiones.mapa("id", "" + id, "nombre", nombre, "mensaje", texto, "fecha", fecha, "tipo", 1, "estado", 1));
    }

    /** Taps img_chat_op on the driver's map and waits for the operator list. */
    private static ViewGroup operadores(HomePrincipalTaxista casa) throws Exception {
        // The tap must start SimpleTabsActivity. The wait then allows up to 5000 ms for
        // lista_operador to hold exactly two rows, and any other count fails the assertion.
        casa.findViewById(R.id.img_chat_op).performClick();
        SimpleTabsActivity tabs = Sesiones.abrir(SimpleTabsActivity.class).get();
        ViewGroup lista = tabs.findViewById(R.id.lista_operador);
        assertTrue(Entorno.esperar(() -> lista.getChildCount() == 2, 5000));
        return lista;
    }

    /** Waits for the notification with that id and text. */
    private static Notification aviso(int id, String texto) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The check matches the id and the content text together, so an older notification with
        // the same id but another text does not pass. The wait lasts up to 3000 ms.
        assertTrue("sin aviso", Entorno.esperar(() -> shadowOf(nm).getNotification(id) != null
                && texto.equals("" + shadowOf(shadowOf(nm).getNotification(id)).getContentText()), 3000));
        // The notification is fetched again after the wait, because the lambda keeps no reference
        // to it.
        return shadowOf(nm).getNotification(id);
    }

    private static List<String> ultimas(android.app.Activity chat, int cuantas) {
        List<String> todas = Sesiones.burbujas(chat.getWindow().getDecorView());
        // Returns the last cuantas bubble texts. Math.max keeps the start at 0 when there are
        // fewer; for example, one bubble and cuantas 2 gives subList(0, 1).
        return todas.subList(Math.max(0, todas.size() - cuantas), todas.size());
    }
}
