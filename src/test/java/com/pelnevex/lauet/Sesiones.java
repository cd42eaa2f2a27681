package com.pelnevex.lauet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.DataBaseLocal;
import modelo.MensajeChat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import servicio.FirebaseServicioTaxista;

import static org.junit.Assert.assertTrue;
import static com.pelnevex.lauet.Entorno.leer;

/**
 * What the chat and tariff tests share: a client registered and a driver signed in through their own
 * screens, the activity the app asked to start built as Android would, and the other device's writes.
 */
final class Sesiones {

    private static final List<String> actividades = new ArrayList<>();
    private static final List<ActivityController<?>> abiertas = new ArrayList<>();

    private Sesiones() {
    }

    /**
     * Waits for the app to ask for an activity of that class and builds it with that intent. The services
     * it asked for start once it is resumed and before it is drawn (on a device the map and the
     * database answer later).
     */
    static <T extends Activity> ActivityController<T> abrir(Class<T> clase) throws Exception {
        Intent pedido = AyudaCuentas.siguiente(clase, 10000);
        ActivityController<T> controlador = Robolectric.buildActivity(clase, pedido).create().start().postCreate(null).resume();
        Entorno.arrancarServicios();
        return abierta(controlador.visible());
    }

    /** Registers a new client from RegistroActivityCliente and opens the client home with its service. */
    static ActivityController<HomePrincipalCliente> cliente() throws Exception {
        RegistroActivityCliente registro = Robolectric.buildActivity(RegistroActivityCliente.class).setup().get();
        escribir(registro, R.id.txtNombre, "Ana");
        escribir(registro, R.id.txtApellido, "Gómez");
        escribir(registro, R.id.txtEmail, "ana" + System.nanoTime() + "@correo.com");
        escribir(registro, R.id.txtTelefono, "8095550000");
        escribir(registro, R.id.txtClave, "clave123");
        escribir(registro, R.id.txtClaveConfirmar, "clave123");
        registro.findViewById(R.id.btnRegistrarme).performClick();
        ActivityController<HomePrincipalCliente> home = abrir(HomePrincipalCliente.class);
        Entorno.esperar(() -> false, 300);
        return home;
    }

    /**
     * A new client whose request a driver took, as the client finds it on opening the app again: the
     * client home (through Inicio) with the trip restored. Returns the request key.
     */
    static String clienteEnViaje(String idTaxista) throws Exception {
        Sesiones.cliente();
        final String key = viajeAsignado(uid(), idTaxista);
        Robolectric.buildActivity(Inicio.class).setup();
        abrir(HomePrincipalCliente.class);
        assertTrue("viaje no restaurado", Entorno.esperar(() -> key.equals(HomePrincipalCliente.getIdSolicitud())
                && HomePrincipalCliente.getFragmentMapaCliente().getView().findViewById(R.id.lyout_taxista_recibido)
                .getVisibility() == View.VISIBLE, 5000));
        return key;
    }

    /** The seed driver holding a client's request when he signs in: the driver home with the trip restored. */
    static String taxistaEnViaje(String idCliente) throws Exception {
        final String key = viajeAsignado(idCliente, uidDe("101@empresa.com", "taxi101"));
        taxista();
        assertTrue("viaje no restaurado", Entorno.esperar(() -> key.equals(HomePrincipalTaxista.getIdSolicitud())
                && HomePrincipalTaxista.getFragmentMapaTaxista().getSolicitud() != null, 5000));
        return key;
    }

    /** The uid of a sign-in account (the account is signed out again). */
    static String uidDe(String email, String clave) {
        final String[] uid = new String[1];
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, clave)
                .addOnCompleteListener(t -> uid[0] = t.getResult().getUser().getUid());
        Entorno.esperar(() -> uid[0] != null, 5000);
        FirebaseAuth.getInstance().signOut();
        return uid[0];
    }

    /** Signs the seed driver (unit 101) in from LoginActivityTaxista and opens the driver home with its service. */
    static HomePrincipalTaxista taxista() throws Exception {
        LoginActivityTaxista login = Robolectric.buildActivity(LoginActivityTaxista.class).setup().get();
        escribir(login, R.id.email, "101");
        escribir(login, R.id.password, "taxi101");
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        HomePrincipalTaxista home = abrir(HomePrincipalTaxista.class).get();
        Entorno.esperar(() -> false, 300);
        return home;
    }

    /** A screen to close at the end of the test. */
    static <T extends Activity> ActivityController<T> abierta(ActivityController<T> controlador) {
        abiertas.add(controlador);
        return controlador;
    }

    /**
     * What a test leaves behind for the next ones: its screens (the app's statics would still point to
     * them), the driver service's listeners (a later sign-in of unit 101 would find the old session
     * guard) and the actividades entries of its trips (a later driver home would restore that trip).
     */
    static void cerrar() {
        for (int i = abiertas.size() - 1; i >= 0; i--) {
            ActivityController<?> c = abiertas.get(i);
            if (c.get().isDestroyed())
                continue;
            try {
                c.pause();
            } catch (Exception e) {
            }
            try {
                c.stop();
            } catch (Exception e) {
            }
            try {
                c.destroy();
            } catch (Exception e) {
            }
        }
        abiertas.clear();
        try {
            FirebaseServicioTaxista.cerrarListener();
        } catch (Exception e) {
        }
        for (String ruta : actividades)
            FirebaseDatabase.getInstance().getReference(ruta).removeValue();
        actividades.clear();
        Entorno.esperar(() -> false, 100);
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Writes what the two devices write once a driver took a client's request: the request at estado 2,
     * the server's respuesta, the driver's choferesTemporales, and both actividades entries.
     */
    static String viajeAsignado(String idCliente, String idTaxista) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String key = db.getReference("solicitudes").child("empresa").push().getKey();
        Map<String, Object> solicitud = mapa("estado", 2, "lat", 18.47, "lng", -69.90, "direccion", "Calle 1",
                "ref", "Casa azul", "sector", "Centro", "tipoVehiculo", 1, "idUsuario", idCliente, "empresa", "empresa",
                "fecha", System.currentTimeMillis());
        db.getReference("solicitudes").child("empresa").child(key).setValue(solicitud);
        db.getReference("respuesta").child("empresa").push().setValue(mapa("id_solicitud", key, "id_taxista", idTaxista,
                "estado", 1, "unidad", 101, "empresa", "empresa", "fecha", System.currentTimeMillis()));
        db.getReference("choferesTemporales").child("empresa").child("101").setValue(mapa("id", idTaxista,
                "nombre", "Juan", "apellido", "Pérez", "unidad", 101, "vehiculo", "Toyota", "matricula", "A123456",
                "urlFoto", "", "urlCarro", "", "empresa", "empresa"));
        Map<String, Object> actividad = mapa("estadoSolicitud", 2, "idSolicitud", key, "fecha", System.currentTimeMillis(),
                "empresa", "empresa", "tipo", 1);
        db.getReference("actividades").child("empresa").child(idCliente).setValue(actividad);
        actividades.add("actividades/empresa/" + idCliente);
        Map<String, Object> delTaxista = new HashMap<>(actividad);
        delTaxista.put("tipo", 2);
        db.getReference("actividades").child("empresa").child(idTaxista).setValue(delTaxista);
        actividades.add("actividades/empresa/" + idTaxista);
        return key;
    }

    /** The key of the message with that text under a database node, or null. */
    static String claveDe(String ruta, String texto) {
        Object nodo = leer(ruta);
        if (nodo instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) nodo).entrySet())
                if (e.getValue() instanceof Map && texto.equals(((Map<?, ?>) e.getValue()).get("mensaje")))
                    return (String) e.getKey();
        return null;
    }

    /** The chat bubbles of a screen, in order: "D:" own (right), "I:" the other side's (left). */
    static List<String> burbujas(View pantalla) {
        ViewGroup contenedor = pantalla.findViewById(R.id.lyoutContenedor);
        List<String> lista = new ArrayList<>();
        for (int i = 0; i < contenedor.getChildCount(); i++) {
            LinearLayout burbuja = (LinearLayout) contenedor.getChildAt(i);
            lista.add(((burbuja.getGravity() & Gravity.END) == Gravity.END ? "D:" : "I:")
                    + ((TextView) burbuja.findViewById(R.id.msj)).getText());
        }
        return lista;
    }

    /** The messages DataBaseLocal keeps, in order, as "modo:mensaje". */
    static List<String> guardados(Context contexto) {
        DataBaseLocal db = new DataBaseLocal(contexto);
        db.abrir();
        List<String> lista = new ArrayList<>();
        for (MensajeChat m : db.getMensajes())
            lista.add(m.getModo() + ":" + m.getMensaje());
        db.cerrar();
        return lista;
    }

    /** Types a text in txtMensaje and taps the send button. */
    static void enviar(Activity pantalla, String texto) {
        escribir(pantalla, R.id.txtMensaje, texto);
        pantalla.findViewById(R.id.btnEnviarMensaje).performClick();
    }

    /** A chat message as a device writes it under mensajeria/empresa/servicios/<key>. */
    static void mensajeDe(String key, String idRemitente, String texto) {
        FirebaseDatabase.getInstance().getReference("mensajeria").child("empresa").child("servicios").child(key).push()
                .setValue(mapa("tipo", 1, "id", idRemitente, "fecha", System.currentTimeMillis(), "mensaje", texto, "estado", 1));
    }

    static Map<String, Object> mapa(Object... pares) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2)
            m.put((String) pares[i], pares[i + 1]);
        return m;
    }
}
