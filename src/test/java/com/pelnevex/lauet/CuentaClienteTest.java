/*
 * Tests the client's account flows from Inicio: registration, sign-in, password recovery,
 * sign-out, another device taking over, token upload and push messages. An account lives in two
 * places that the tests set up separately. One is the Firebase Auth user, whose email is prefixed
 * "empresa_". The other is the company server's record, created by posting to its PHP endpoints
 * with the AyudaCuentas helpers. The usual order is: sign in on Inicio, open the intent it started
 * with abrir, then Entorno.arrancarServicios. Assertions then read local storage, the database
 * through leer, and the UI. terminar closes the driver service's listener and puts the database
 * online again.
 */
package com.pelnevex.lauet;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import modelo.DataBaseLocal;
import modelo.PerfilCliente;
import servicio.FirebaseIDService;
import servicio.FirebaseServiceNotificaciones;
import servicio.FirebaseServicioClte;
import servicio.FirebaseServicioTaxista;

import static com.pelnevex.lauet.AyudaCuentas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 4: the client's account, from Inicio and its screens. */
@RunWith(RobolectricTestRunner.class)
public class CuentaClienteTest {

    private static int correos;

    @Before
    public void iniciar() throws Exception {
        Entorno.iniciar();
    }

    @After
    public void terminar() {
        FirebaseServicioTaxista.cerrarListener();
        FirebaseDatabase.getInstance().goOnline();
    }

    private static String nuevoCorreo() {
        // ++correos comes before the concatenation, so the first address uses 1.
        return "cliente" + (++correos) + "." + System.nanoTime() + "@correo.com";
    }

    /** A client who registered on another phone: the sign-in account and the server's record. */
    private static void registradoEnOtroTelefono(String email) throws Exception {
        // createUserWithEmailAndPassword also signs the user in, so the wait for getCurrentUser
        // yields the uid that the server record stores as key_id. The server gets the bare email
        // and idmei "otro-telefono". The final signOut leaves the app like a phone that never used
        // this account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("empresa_" + email, "clave123");
        Entorno.esperar(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 2000);
        post("/api/registro_cliente.php", "empresa", "empresa", "email", email, "nombre", "Luisa", "apellido", "Mora",
                "telefono", "8095551234", "key_id", FirebaseAuth.getInstance().getCurrentUser().getUid(), "idmei", "otro-telefono");
        FirebaseAuth.getInstance().signOut();
    }

    /** Signs in on Inicio as the user does; returns the intent of the home it opens. */
    private static Intent iniciarSesion(String email) {
        // Inicio opens with no intent. siguiente waits up to 10000 ms for a started
        // HomePrincipalCliente and returns its intent without opening it.
        Inicio inicio = abrir(Inicio.class, null);
        escribir(inicio, R.id.txtEmail, email);
        escribir(inicio, R.id.txtClave, "clave123");
        inicio.findViewById(R.id.btnEntrar).performClick();
        return siguiente(HomePrincipalCliente.class, 10000);
    }

    private static HomePrincipalCliente entrar(String email) throws Exception {
        registradoEnOtroTelefono(email);
        // The home must be opened before the services start, because the services are started
        // against whatever the sign-in left behind.
        HomePrincipalCliente home = abrir(HomePrincipalCliente.class, iniciarSesion(email));
        Entorno.arrancarServicios();
        return home;
    }

    private static PerfilCliente cliente() {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        // The local database is opened for this single read. The finally block closes it even if
        // getCliente throws. After sign-out the read returns null.
        db.abrir();
        try {
            return db.getCliente();
        } finally {
            db.cerrar();
        }
    }

    private static boolean cuentaExiste(String email) {
        com.google.android.gms.tasks.Task<com.google.firebase.auth.SignInMethodQueryResult> t =
                FirebaseAuth.getInstance().fetchSignInMethodsForEmail(email);
        Entorno.esperar(t::isComplete, 2000);
        // An account counts as existing when Auth lists at least one sign-in method for the
        // address; the task gets up to 2000 ms to complete.
        return !t.getResult().getSignInMethods().isEmpty();
    }

    private static RegistroActivityCliente registro(String email, String clave, String confirmar) {
        Inicio inicio = abrir(Inicio.class, null);
        inicio.findViewById(R.id.btnRegistrarme).performClick();
        RegistroActivityCliente r = abrir(RegistroActivityCliente.class, siguiente(RegistroActivityCliente.class, 2000));
        // Values and field ids pair by index: name, surname, email, phone, password, then
        // confirmation.
        String[] valores = {"Marta", "Ruiz", email, "8095559876", clave, confirmar};
        int[] ids = {R.id.txtNombre, R.id.txtApellido, R.id.txtEmail, R.id.txtTelefono, R.id.txtClave, R.id.txtClaveConfirmar};
        for (int i = 0; i < ids.length; i++) escribir(r, ids[i], valores[i]);
        r.findViewById(R.id.btnRegistrarme).performClick();
        return r;
    }

    @Test
    public void registroCreaLaCuentaYAbreElHome() {
        String email = nuevoCorreo();
        registro(email, "clave123", "clave123");

        siguiente(HomePrincipalCliente.class, 10000);
        // Only the Auth account carries the "empresa_" prefix. The record under clientes/<uid>
        // keeps the bare email.
        assertTrue(cuentaExiste("empresa_" + email));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(email, leer("clientes/" + uid + "/email"));
        // The password is kept only as a salted hash.
        assertTrue(String.valueOf(leer("clientes/" + uid + "/clave")).matches("[0-9a-f]{32}:[0-9a-f]{64}"));
        // Registration must leave the same local type pair, {1, 1}, that a sign-in leaves.
        assertArrayEquals(new int[]{1, 1}, tipoLocal());
        PerfilCliente perfil = cliente();
        assertEquals(uid, perfil.getId());
        // id_rem must be positive, so the local profile holds a value taken from the server's
        // record.
        assertTrue(perfil.getId_rem() > 0);
    }

    @Test
    public void registroConCorreoInvalidoClavesDistintasCorreoUsadoORechazo() throws Exception {
        RegistroActivityCliente r = registro("no-es-un-correo", "clave123", "clave123");
        EditText campo = r.findViewById(R.id.txtEmail);
        // Each case starts again from a new Inicio and registration screen, so earlier errors do
        // not carry over.
        assertEquals(r.getString(R.string.error_invalid_email), String.valueOf(campo.getError()));

        r = registro(nuevoCorreo(), "clave123", "clave456");
        campo = r.findViewById(R.id.txtClaveConfirmar);
        assertEquals("Las claves no coinciden.", String.valueOf(campo.getError()));
        // Besides the error text, focus must move to the confirmation field.
        assertTrue(campo.hasFocus());

        String usado = nuevoCorreo();
        registradoEnOtroTelefono(usado);
        registro(usado, "clave123", "clave123");
        // alerta waits up to 5000 ms for a dialog and returns its message.
        assertEquals("Lo sentimos este usuario esta siendo utilizado", alerta(5000));

        // Known to the company's server only (no sign-in account): the server refuses it.
        String rechazado = nuevoCorreo();
        // A record on the server only, with placeholder key_id and idmei values and no Auth
        // account behind it.
        post("/api/registro_cliente.php", "empresa", "empresa", "email", rechazado, "key_id", "x", "idmei", "x");
        RegistroActivityCliente rechazo = registro(rechazado, "clave123", "clave123");
        assertTrue(Entorno.esperar(() -> ((TextView) rechazo.findViewById(R.id.lblError)).getText().toString()
                .equals("El correo " + rechazado + " ya está registrado."), 5000));
        Map<?, ?> clientes = (Map<?, ?>) leer("clientes");
        // The rejected registration must leave nothing behind. No clientes entry may have that
        // email (an absent node also passes), and no Auth account may exist. The Auth check is
        // polled because deleting the account can take a moment.
        assertTrue(clientes == null || clientes.values().stream().noneMatch(c -> rechazado.equals(((Map<?, ?>) c).get("email"))));
        assertTrue(Entorno.esperar(() -> !cuentaExiste("empresa_" + rechazado), 5000));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(tipoLocal());
    }

    @Test
    public void inicioDeSesionAbreElHomeConElPerfil() throws Exception {
        String email = nuevoCorreo();
        HomePrincipalCliente home = entrar(email);

        assertArrayEquals(new int[]{1, 1}, tipoLocal());
        PerfilCliente perfil = cliente();
        assertEquals(email, perfil.getEmail());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), perfil.getId());
        View cabecera = ((NavigationView) home.findViewById(R.id.nav_view_cliente)).getHeaderView(0);
        assertTrue(Entorno.esperar(() -> "Luisa Mora".equals(((TextView) cabecera.findViewById(R.id.lblNombreCliente)).getText().toString())
                && email.equals(((TextView) cabecera.findViewById(R.id.lblEmailCliente)).getText().toString()), 5000));
    }

    @Test
    public void inicioDeSesionCamposVaciosClaveCorreoORechazo() throws Exception {
        Inicio inicio = abrir(Inicio.class, null);
        // With both fields empty, each one must show the required-field error.
        inicio.findViewById(R.id.btnEntrar).performClick();
        for (int id : new int[]{R.id.txtEmail, R.id.txtClave})
            assertEquals(inicio.getString(R.string.error_field_required), String.valueOf(((EditText) inicio.findViewById(id)).getError()));

        String email = nuevoCorreo();
        registradoEnOtroTelefono(email);
        // The first case is a known address with the wrong password, the second an unknown
        // address. Both reuse the same Inicio and overwrite its fields.
        String[][] casos = {{email, "otra-clave", "La clave es incorrecta."},
                {nuevoCorreo(), "clave123", "Por favor verifique. Usuario no registrado."}};
        for (String[] caso : casos) {
            escribir(inicio, R.id.txtEmail, caso[0]);
            escribir(inicio, R.id.txtClave, caso[1]);
            inicio.findViewById(R.id.btnEntrar).performClick();
            assertTrue(caso[2], Entorno.esperar(() -> texto(inicio, R.id.lblError).equals(caso[2]), 5000));
        }

        // A sign-in account the company's server does not know: its message in the dialog.
        String soloCuenta = nuevoCorreo();
        // An Auth account only: it is signed out straight away, so the app must discover the
        // missing server record by itself.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("empresa_" + soloCuenta, "clave123");
        Entorno.esperar(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 2000);
        FirebaseAuth.getInstance().signOut();
        escribir(inicio, R.id.txtEmail, soloCuenta);
        escribir(inicio, R.id.txtClave, "clave123");
        inicio.findViewById(R.id.btnEntrar).performClick();
        assertEquals("El correo no está registrado.", alerta(10000));
        // The refused sign-in must leave nobody signed in and no local type.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(tipoLocal());
    }

    @Test
    public void recuperarClaveMuestraLaRespuestaDelServidor() throws Exception {
        // conMas contains a "+", and the expected message must repeat it unchanged.
        String conocido = nuevoCorreo(), desconocido = nuevoCorreo(), conMas = "ana+" + nuevoCorreo();
        registradoEnOtroTelefono(conocido);
        registradoEnOtroTelefono(conMas);
        Inicio inicio = abrir(Inicio.class, null);
        String[][] casos = {{conocido, "Se enviaron las instrucciones para recuperar su clave al correo " + conocido + "."},
                {desconocido, "El correo " + desconocido + " no está registrado."},
                {conMas, "Se enviaron las instrucciones para recuperar su clave al correo " + conMas + "."}};
        for (String[] caso : casos) {
            inicio.findViewById(R.id.lblRecuperarClave).performClick();
            // Each case taps lblRecuperarClave again and takes the newest dialog.
            Dialog dialogo = ShadowDialog.getLatestDialog();
            // The user types in a dialog already drawn (the task's View.post before that could be lost).
            assertTrue(Entorno.esperar(dialogo::isShowing, 1000));
            ((TextView) dialogo.findViewById(R.id.txtEmailRecuperar)).setText(caso[0]);
            dialogo.findViewById(R.id.btnAceptarRecuperar).performClick();
            TextView mensaje = dialogo.findViewById(R.id.lblMensajeRecuperar);
            assertTrue(Entorno.esperar(() -> caso[1].equals(mensaje.getText().toString()), 5000));
            // Once the answer is shown, the accept button must be GONE.
            assertEquals(View.GONE, dialogo.findViewById(R.id.btnAceptarRecuperar).getVisibility());
            dialogo.findViewById(R.id.btnCerrarRecuperar).performClick();
            // The dialog must close before the next case opens a new one.
            assertTrue(Entorno.esperar(() -> !dialogo.isShowing(), 1000));
        }
    }

    @Test
    public void elServidorRechazaElDispositivoAlArrancarElServicio() throws Exception {
        String email = nuevoCorreo();
        registradoEnOtroTelefono(email);
        Intent home = iniciarSesion(email);
        // The same client signs in on another phone: the server now holds that phone's device id.
        post("/api/login_clte.php", "ln", "1", "tp", "1", "emp", "empresa", "ndd", email,
                "uid", FirebaseAuth.getInstance().getCurrentUser().getUid(), "mmui", "otro-telefono");
        // The home opens only after the server has switched devices, so the service's first check
        // sees the other phone.
        abrir(HomePrincipalCliente.class, home);
        Entorno.arrancarServicios();

        assertTrue(Entorno.esperar(() -> "Su sesión fue iniciada en otro dispositivo.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(tipoLocal());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The service must have ended itself with stopSelf, not have been stopped from outside.
        assertTrue(shadowOf(FirebaseServicioClte.getMain()).isStoppedBySelf());
    }

    @Test
    public void cerrarSesionDesdeElMenuVuelveAInicio() throws Exception {
        HomePrincipalCliente primera = entrar(nuevoCorreo());
        // The app opened a second time: its service gets a second start.
        HomePrincipalCliente home = abrir(HomePrincipalCliente.class, primera.getIntent());
        Entorno.arrancarServicios();
        ((NavigationView) home.findViewById(R.id.nav_view_cliente)).getMenu().performIdentifierAction(R.id.nav_cerrar_sesion, 0);

        siguiente(Inicio.class, 2000);
        assertNull(tipoLocal());
        assertNull(cliente());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out must take the database offline; terminar calls goOnline for the following
        // tests.
        assertEquals(false, leer(".info/connected"));
    }

    @Test
    public void elTokenDelDispositivoVaAlServidorConElModo() throws Exception {
        // dvs.php is read here, from a listener put in the web API's place for this test.
        List<String> recibidos = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. Every body posted to /api/dvs.php is stored and
        // answered with 200.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/dvs.php", ex -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(b);
            recibidos.add(b.toString(StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 0);
            ex.close();
        });
        servidor.start();
        // The old lauet.url is saved before the app's web API is pointed at this server. The
        // finally block restores it, or clears it if it was unset.
        String url = System.getProperty("lauet.url");
        System.setProperty("lauet.url", "http://127.0.0.1:" + servidor.getAddress().getPort());
        try {
            // A fresh process: neither service has been created yet.
            for (Class<?> c : new Class<?>[]{FirebaseServicioClte.class, FirebaseServicioTaxista.class}) {
                // Each service's static main is set to null, as if neither service had been
                // created.
                Field main = c.getDeclaredField("main");
                main.setAccessible(true);
                main.set(null, null);
            }
            FirebaseIDService ids = Robolectric.buildService(FirebaseIDService.class).create().get();
            String token = FirebaseInstanceId.getInstance().getToken();
            // ... then each starts, and at the end both are gone again (the sessions ended).
            ServiceController<?> cliente = null, taxista = null;
            // First round: neither service exists. Second round: the client service exists. Third
            // round: both exist. Last round: both have been destroyed, because taxista is non-null
            // only then. Each token refresh must post tip equal to the round's value, the token,
            // and emp=empresa.
            for (String tip : new String[]{"0", "1", "2", "0"}) {
                if (tip.equals("1")) cliente = Robolectric.buildService(FirebaseServicioClte.class).create();
                if (tip.equals("2")) taxista = Robolectric.buildService(FirebaseServicioTaxista.class).create();
                if (tip.equals("0") && taxista != null) {
                    cliente.destroy();
                    taxista.destroy();
                }
                // The list is emptied before each refresh, so get(0) is this round's request.
                recibidos.clear();
                ids.onTokenRefresh();
                assertTrue(tip, Entorno.esperar(() -> !recibidos.isEmpty(), 5000));
                assertTrue(recibidos.get(0), recibidos.get(0).contains("tip=" + tip));
                assertTrue(recibidos.get(0).contains("tn=" + token));
                assertTrue(recibidos.get(0).contains("emp=empresa"));
            }
        } finally {
            if (url == null) System.clearProperty("lauet.url");
            else System.setProperty("lauet.url", url);
            servidor.stop(0);
        }
    }

    /**
     * Builds a RemoteMessage from a Bundle using the keys that hold the notification's title and
     * body. The "mostrar" entry is added only when it is given.
     */
    private static RemoteMessage push(String titulo, String mostrar) {
        Bundle b = new Bundle();
        b.putString("gcm.notification.title", titulo);
        b.putString("gcm.notification.body", "Cuerpo de " + titulo);
        if (mostrar != null) b.putString("mostrar", mostrar);
        return new RemoteMessage(b);
    }

    @Test
    public void pushEnElHomeDelClienteYMostrarCeroOcultaSoloEse() throws Exception {
        entrar(nuevoCorreo());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        FirebaseServiceNotificaciones fcm = Robolectric.buildService(FirebaseServiceNotificaciones.class).create().get();

        // mostrar "0" must raise no notification 2. The following message without mostrar must
        // raise notification 2 with its title.
        fcm.onMessageReceived(push("Oculta", "0"));
        assertNull(shadowOf(nm).getNotification(2));
        fcm.onMessageReceived(push("Promocion", null));
        Notification mostrada = shadowOf(nm).getNotification(2);
        assertNotNull(mostrada);
        assertEquals("Promocion", shadowOf(mostrada).getContentTitle().toString());
    }

    @Test
    public void pushEnElHomeDelTaxista() throws Exception {
        CuentaTaxistaTest.entrar();
        FirebaseServiceNotificaciones fcm = Robolectric.buildService(FirebaseServiceNotificaciones.class).create().get();
        fcm.onMessageReceived(push("Aviso", null));
        // On the driver's home the push appears as a dialog whose text is the title, a line break,
        // then the body.
        assertEquals("Aviso\nCuerpo de Aviso", alerta(2000));
    }

    /** FirebaseAuth's listeners now (the stand-in keeps them in a list). */
    static int oyentesDeSesion() throws Exception {
        // Reads the private listeners field by reflection; getDeclaredField throws if FirebaseAuth
        // has no such field.
        Field f = FirebaseAuth.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((List<?>) f.get(FirebaseAuth.getInstance())).size();
    }

    /**
     * The service started three times with no home open: its session listener is there once, and a newer
     * version in configuracion opens the store page once, in a task of its own.
     */
    static void tresArranquesSinPantallaYNuevaVersion(Class<?> servicio) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A fresh process: no home (an earlier test's home would get the prompt instead).
        for (Class<?> c : new Class<?>[]{HomePrincipalCliente.class, HomePrincipalTaxista.class}) {
            // Clears the static main of both homes, so that no screen is registered.
            Field main = c.getDeclaredField("main");
            main.setAccessible(true);
            main.set(null, null);
        }
        // Holds -1 until the first start records the real count.
        int oyentes = -1;
        for (int i = 0; i < 3; i++) {
            app.startService(new Intent(app, servicio));
            Entorno.arrancarServicios();
            // The lambda never returns true, so this simply lets 300 ms pass for the start to
            // settle.
            Entorno.esperar(() -> false, 300);
            if (i == 0) oyentes = oyentesDeSesion();
        }
        // The listener count after three starts must equal the count after the first start.
        assertEquals(oyentes, oyentesDeSesion());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Any value set here is read inside the try. The finally block puts back "1.0" and lets
        // 100 ms pass so later tests do not see a new version.
        FirebaseDatabase.getInstance().getReference("configuracion/empresa/version").setValue("9.9");
        try {
            Entorno.esperar(() -> false, 500);
            Intent tienda = shadowOf(app).getNextStartedActivity();
            assertNotNull(tienda);
            assertEquals("market://details?id=com.pelnevex.lauet", tienda.getDataString());
            assertTrue((tienda.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // A second started activity would mean the store page opened more than once.
            assertNull("la tienda una vez", shadowOf(app).getNextStartedActivity());
        } finally {
            FirebaseDatabase.getInstance().getReference("configuracion/empresa/version").setValue("1.0");
            Entorno.esperar(() -> false, 100);
        }
    }

    @Test
    public void tresArranquesDelServicioSinPantalla() throws Exception {
        String email = nuevoCorreo();
        registradoEnOtroTelefono(email);
        iniciarSesion(email);
        tresArranquesSinPantallaYNuevaVersion(FirebaseServicioClte.class);
        // cerrarApp runs after the shared check, ending what the signed-in client's service
        // started.
        FirebaseServicioClte.cerrarApp();
    }
}
