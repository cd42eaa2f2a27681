/*
 * Drives the driver account through its screens under Robolectric: registration, sign-in, forced
 * sign-out, the status menu and the start of the driver service. Helpers here build on each other:
 * iniciarSesion fills the sign-in form and returns the home intent it produced, entrar opens that
 * home and runs the services it asked for, and chofer reads the stored driver back from the local
 * database. Each test starts through Entorno.iniciar and ends by closing the driver service's
 * listener and going back online, because both outlive a test in the same JVM. Results are read
 * from the database with Entorno.leer and from the server with post.
 */
package com.pelnevex.lauet;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import modelo.DataBaseLocal;
import modelo.RegistroTaxista;
import servicio.FirebaseServicioTaxista;

import static com.pelnevex.lauet.AyudaCuentas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.pelnevex.lauet.Entorno.leer;

/** Issue 3: the driver's account, from its screens, with the seed driver 101 / taxi101. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTaxistaTest {

    /**
     * First unit number for this JVM: 3000 plus twice the current second modulo 3000, so it is
     * even and in 3000..8998. For example, second …1234 gives 3000 + 2468 = 5468. Tests
     * pre-increment it, so each fresh unit is one above the last one taken.
     */
    private static int unidades = 3000 + (int) (System.currentTimeMillis() / 1000 % 3000) * 2;

    @Before
    public void iniciar() throws Exception {
        // Starts the server and seed only on the first test of the JVM, but clears the services
        // recorded by the previous test every time.
        Entorno.iniciar();
    }

    @After
    public void terminar() {
        // The database stand-in outlives the test: a session left open must not answer later tests,
        // and a new process starts online.
        FirebaseServicioTaxista.cerrarListener();
        // conectividadOArranque… leaves the database offline; without this the next test's reads
        // would wait on a closed connection.
        FirebaseDatabase.getInstance().goOnline();
    }

    /** Signs in as unit 101 from the sign-in screen; returns the intent of the home it opens. */
    static Intent iniciarSesion() {
        LoginActivityTaxista login = abrir(LoginActivityTaxista.class, null);
        escribir(login, R.id.email, "101");
        escribir(login, R.id.password, "taxi101");
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        // Waits up to ten seconds for the sign-in to open the driver home and returns that intent
        // unopened, so a caller can change the server before the home starts.
        return siguiente(HomePrincipalTaxista.class, 10000);
    }

    /** Signs in and opens the home with its service running, as Android would. */
    static HomePrincipalTaxista entrar() throws Exception {
        HomePrincipalTaxista home = abrir(HomePrincipalTaxista.class, iniciarSesion());
        // The home only asks for FirebaseServicioTaxista; arrancarServicios creates it and
        // delivers the start command that Robolectric would otherwise just record.
        Entorno.arrancarServicios();
        return home;
    }

    /**
     * Reads the driver row that sign-in stored; the finally closes the database even if getChofer
     * throws. After sign-out it returns null, as activoInactivo… asserts.
     */
    static RegistroTaxista chofer() {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        try {
            return db.getChofer();
        } finally {
            db.cerrar();
        }
    }

    private static void llenarRegistro(RegistroActivityTaxista r, String unidad) {
        String[] campos = {"Ana", "Gómez", unidad, "ana" + unidad + "@correo.com", "8095550000", "clave123", "clave123",
                "Honda", "Civic", "Rojo", "2018", "B" + unidad};
        int[] ids = {R.id.txtNombre, R.id.txtApellido, R.id.txtUnidad, R.id.txtEmail, R.id.txtTelefono, R.id.txtClave,
                R.id.txtClaveConfirmar, R.id.txtVehiculo, R.id.txtModelo, R.id.txtColor, R.id.txtAnio, R.id.txtPlaca};
        for (int i = 0; i < ids.length; i++) escribir(r, ids[i], campos[i]);
    }

    /** Keys of taxista/ children with this unit: those added, and those removed, while it listens. */
    private static List<List<String>> vigilarTaxistas(final String unidad) {
        // The lists fill later, from the listener on the main looper, so callers read them only
        // after esperar or leer has turned it. onChildAdded also fires for children already
        // present, so an existing node with this unit counts as added.
        final List<String> agregados = new ArrayList<>(), quitados = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("taxista").addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String p) {
                // String.valueOf turns a missing unidad into "null" and a stored Long into its
                // digits, so a unit saved as text or as a number both match.
                if (unidad.equals(String.valueOf(s.child("unidad").getValue()))) agregados.add(s.getKey());
            }

            public void onChildRemoved(DataSnapshot s) {
                if (unidad.equals(String.valueOf(s.child("unidad").getValue()))) quitados.add(s.getKey());
            }

            public void onChildChanged(DataSnapshot s, String p) {
            }

            public void onChildMoved(DataSnapshot s, String p) {
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        // Index 0 holds the added keys and index 1 the removed ones.
        List<List<String>> r = new ArrayList<>();
        r.add(agregados);
        r.add(quitados);
        return r;
    }

    /**
     * Asks Firebase Auth for the e-mail's sign-in methods; an empty list means no account. After
     * the two-second wait getResult throws if the task is unfinished or failed.
     */
    private static boolean cuentaExiste(String email) {
        com.google.android.gms.tasks.Task<com.google.firebase.auth.SignInMethodQueryResult> t =
                FirebaseAuth.getInstance().fetchSignInMethodsForEmail(email);
        Entorno.esperar(t::isComplete, 2000);
        return !t.getResult().getSignInMethods().isEmpty();
    }

    @Test
    public void registroCreaCuentaYNodoYEsperaQueLaHabiliten() {
        LoginActivityTaxista login = abrir(LoginActivityTaxista.class, null);
        login.findViewById(R.id.btn_registrarseTaxista).performClick();
        RegistroActivityTaxista registro = abrir(RegistroActivityTaxista.class, siguiente(RegistroActivityTaxista.class, 2000));
        // A unit above any used so far in this JVM, so neither seed unit 101 nor an earlier
        // registration collides.
        String unidad = String.valueOf(++unidades);
        // Listening starts before the click so the node the registration writes is caught as
        // added.
        List<List<String>> nodos = vigilarTaxistas(unidad);
        llenarRegistro(registro, unidad);
        registro.findViewById(R.id.btnRegistrarmeTaxista).performClick();

        assertEquals("Contactar con la administración para habiliar la cuenta.", alerta(5000));
        assertTrue(cuentaExiste(unidad + "@empresa.com"));
        assertEquals(1, nodos.get(0).size());
        assertEquals("empresa", leer("taxista/" + nodos.get(0).get(0) + "/empresa"));
        // The password is kept only as a salted hash.
        assertTrue(String.valueOf(leer("taxista/" + nodos.get(0).get(0) + "/clave")).matches("[0-9a-f]{32}:[0-9a-f]{64}"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the dialog is accepted, polls login.php with ln=1 for this unit for up to five
        // seconds until the reply mentions habilitada.
        assertTrue("el servidor recibio el registro", Entorno.esperar(() ->
                post("/api/login.php", "ln", "1", "emp", "empresa", "ndd", unidad).contains("habilitada"), 5000));

        // The company's server holds the new unit until the office enables it; the app says so.
        login = abrir(LoginActivityTaxista.class, siguiente(LoginActivityTaxista.class, 2000));
        escribir(login, R.id.email, unidad);
        escribir(login, R.id.password, "clave123");
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        assertEquals("Su cuenta aún no ha sido habilitada. Comuníquese con la administración.", alerta(10000));
        // No stored login type: the refused sign-in leaves the app signed out.
        assertNull(tipoLocal());
    }

    @Test
    public void registroCampoVacioUnidadUsadaYRechazoDelServidor() throws Exception {
        abrir(LoginActivityTaxista.class, null).findViewById(R.id.btn_registrarseTaxista).performClick();
        RegistroActivityTaxista r = abrir(RegistroActivityTaxista.class, siguiente(RegistroActivityTaxista.class, 2000));
        // Modelo is blanked first, then Unidad; each pass refills every field so only the blanked
        // one can fail.
        for (int campo : new int[]{R.id.txtModelo, R.id.txtUnidad}) {
            llenarRegistro(r, "101");
            escribir(r, campo, "");
            r.findViewById(R.id.btnRegistrarmeTaxista).performClick();
            assertEquals(r.getString(R.string.error_field_required), String.valueOf(((EditText) r.findViewById(campo)).getError()));
        }
        // A unit or year that is not a number is refused before any account is made.
        for (int campo : new int[]{R.id.txtUnidad, R.id.txtAnio}) {
            // unidades + 1 is the next fresh unit, so no account for it exists; cuentaExiste
            // staying false shows the number check ran before sign-up.
            llenarRegistro(r, String.valueOf(unidades + 1));
            escribir(r, campo, "12a");
            r.findViewById(R.id.btnRegistrarmeTaxista).performClick();
            assertEquals(r.getString(R.string.error_invalid_number), String.valueOf(((EditText) r.findViewById(campo)).getError()));
            assertFalse(cuentaExiste((unidades + 1) + "@empresa.com"));
        }

        // The seed already holds unit 101, so the complete form ends at the unit-in-use alert.
        llenarRegistro(r, "101");
        r.findViewById(R.id.btnRegistrarmeTaxista).performClick();
        assertEquals("Lo sentimos esta unidad esta siendo utilizada", alerta(5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();

        // A unit the office already holds on the server, with no sign-in account: the server refuses it.
        String unidad = String.valueOf(++unidades);
        // The unit is put on the server alone before the form is sent, so the app's server step is
        // refused for it.
        post("/api/registro_chofer.php", "empresa", "empresa", "unidad", unidad, "nombre", "Otro");
        List<List<String>> nodos = vigilarTaxistas(unidad);
        llenarRegistro(r, unidad);
        r.findViewById(R.id.btnRegistrarmeTaxista).performClick();
        // Success is one node added and then removed, with the same key in both lists; the next
        // line checks it is gone.
        assertTrue(Entorno.esperar(() -> nodos.get(0).size() == 1 && nodos.get(1).equals(nodos.get(0)), 10000));
        assertNull(leer("taxista/" + nodos.get(0).get(0)));
    }

    @Test
    public void inicioDeSesionAbreElHomeConNombreYFoto() throws Exception {
        HomePrincipalTaxista home = entrar();

        NavigationView menu = home.findViewById(R.id.nav_view);
        TextView nombre = menu.getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        ImageView foto = menu.getHeaderView(0).findViewById(R.id.imgFotoHeader);
        // The header name and photo arrive later, so both are polled together for up to five
        // seconds.
        assertTrue(Entorno.esperar(() -> nombre.getText().toString().equals("Juan Pérez") && foto.getDrawable() != null, 5000));
        RegistroTaxista chofer = chofer();
        assertEquals(101, chofer.getUnidad());
        // The device id stored locally must equal the tokenDv that sign-in wrote for unit 101.
        assertEquals(chofer.getIdmei(), ((Map<?, ?>) leer("login/empresa/U-101")).get("tokenDv"));
        // The service's session check (login.php ln=2 with this device id) has let the session be.
        Entorno.esperar(() -> false, 500);
        assertArrayEquals(new int[]{2, 1}, tipoLocal());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void inicioDeSesionConClaveIncorrectaOUnidadDesconocida() {
        LoginActivityTaxista login = abrir(LoginActivityTaxista.class, null);
        // One case per message: a wrong password for seed unit 101, and a fresh unit that was
        // never registered. Each message is awaited in lblError on the same screen.
        String[][] casos = {{"101", "otra-clave", "La clave es incorrecta."},
                {String.valueOf(++unidades), "clave123", "Por favor verifique. Unidad no registrada."}};
        for (String[] caso : casos) {
            escribir(login, R.id.email, caso[0]);
            escribir(login, R.id.password, caso[1]);
            login.findViewById(R.id.btnEntrarTaxista).performClick();
            assertTrue(caso[2], Entorno.esperar(() -> texto(login, R.id.lblError).equals(caso[2]), 5000));
        }
        // Neither failed attempt leaves a Firebase user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void otroTelefonoEnLaUnidadOLaOficinaCierranLaSesion() throws Exception {
        // Two triggers for a forced sign-out: another device id in tokenDv, and the unit's estado
        // set to 0. Each pass signs in again first.
        for (String ruta : new String[]{"login/empresa/U-101/tokenDv", "actualizaciones/empresa/101/estado"}) {
            entrar();
            // salidas counts System.exit calls from servicio classes that Entorno refused; one
            // more after the write shows the service tried to end the process.
            int antes = Entorno.salidas;
            FirebaseDatabase.getInstance().getReference(ruta).setValue(ruta.startsWith("login") ? "otro-telefono" : 0);

            siguiente(LoginActivityTaxista.class, 5000);
            assertEquals(ruta, antes + 1, Entorno.salidas);
            assertNull(ruta, tipoLocal());
            assertNull(ruta, FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    @Test
    public void elServidorRechazaElDispositivoAlArrancarElServicio() throws Exception {
        // Signs in but keeps the home intent, so the server can be told about another phone before
        // the service starts.
        Intent home = iniciarSesion();
        // Unit 101 signs in on another phone: the server now holds that phone's device id.
        post("/api/login.php", "ln", "1", "tp", "2", "emp", "empresa", "ndd", "101",
                "uid", FirebaseAuth.getInstance().getCurrentUser().getUid(), "mmui", "otro-telefono");
        // Only now do the home and its service start, so the service's first check meets the other
        // device id.
        abrir(HomePrincipalTaxista.class, home);
        Entorno.arrancarServicios();

        assertTrue(Entorno.esperar(() -> "Su sesión fue iniciada en otro dispositivo.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(tipoLocal());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The service stopped itself; the test never stops it.
        assertTrue(shadowOf(FirebaseServicioTaxista.getMain()).isStoppedBySelf());
        abrir(LoginActivityTaxista.class, siguiente(LoginActivityTaxista.class, 2000));
        assertEquals("Su sesión fue iniciada en otro dispositivo.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMensaje)).getText().toString());
    }

    @Test
    public void activoInactivoYCerrarSesionDesdeElMenu() throws Exception {
        HomePrincipalTaxista home = entrar();
        NavigationView menu = home.findViewById(R.id.nav_view);
        TextView etiqueta = home.findViewById(R.id.lblEstatus);
        // Path of the driver's last-position state, keyed by the local driver id; it is checked
        // after each switch and after sign-out.
        String posicion = "ultimaPosicion/empresa/" + chofer().getId() + "/estado";

        // 9 is set from nav_inactivo and 1 from nav_activo; inactive goes first so the second pass
        // proves the switch back.
        for (int estado : new int[]{9, 1}) {
            menu.getMenu().performIdentifierAction(estado == 9 ? R.id.nav_inactivo : R.id.nav_activo, 0);
            Entorno.esperar(() -> false, 200);
            // A new local database handle on each pass, closed before the remote checks.
            DataBaseLocal db = new DataBaseLocal(home);
            db.abrir();
            assertEquals(estado, db.getEstado());
            db.cerrar();
            assertEquals((long) estado, leer(posicion));
            // The connection follows the state: .info/connected is true only while the state is 1.
            assertEquals(estado == 1, leer(".info/connected"));
            assertEquals(estado == 9 ? "INACTIVO" : "ACTIVO", etiqueta.getText().toString());
        }

        menu.getMenu().performIdentifierAction(R.id.nav_cerrar_sesion, 0);
        siguiente(LoginActivityTaxista.class, 2000);
        assertNull(tipoLocal());
        assertNull(chofer());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out writes 0 to the state; leer returns whole numbers as Long, hence 0L here and
        // the long cast above.
        assertEquals(0L, leer(posicion));
    }

    @Test
    public void conectividadOArranqueLevantanElServicioDelTaxista() {
        Application app = RuntimeEnvironment.getApplication();
        // Without a session the connectivity broadcast starts nothing; the 200 ms idle lets the
        // receiver run first.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Entorno.esperar(() -> false, 200);
        assertNull("sin sesion no arranca", shadowOf(app).getNextStartedService());

        iniciarSesion();
        // Once signed in, both connectivity and boot broadcasts must start the driver service.
        for (String accion : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(accion));
            Entorno.esperar(() -> false, 200);
            // Only the first start is checked; the loop below drains any others so the next
            // action's check sees only its own.
            Intent servicio = shadowOf(app).getNextStartedService();
            assertEquals(accion, FirebaseServicioTaxista.class.getName(), servicio.getComponent().getClassName());
            while (shadowOf(app).getNextStartedService() != null) ;
        }

        // Already running (as Android lists it) with the connection dropped: it reconnects instead.
        ActivityManager.RunningServiceInfo enMarcha = new ActivityManager.RunningServiceInfo();
        enMarcha.service = new ComponentName(app, FirebaseServicioTaxista.class);
        // Robolectric's ActivityManager now lists the driver service as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(enMarcha));
        // With the database offline, the broadcast must bring .info/connected back to true and
        // start no new service.
        FirebaseDatabase.getInstance().goOffline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Entorno.esperar(() -> Boolean.TRUE.equals(leer(".info/connected")), 3000));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tresArranquesDelServicioSinPantalla() throws Exception {
        // Runs the check shared with CuentaClienteTest against FirebaseServicioTaxista; the
        // sign-in first gives that service a stored session.
        iniciarSesion();
        CuentaClienteTest.tresArranquesSinPantallaYNuevaVersion(FirebaseServicioTaxista.class);
    }
}
