/*
 * Opens a DataBaseLocal on the Robolectric application before each test and closes it after. The
 * tests check saved addresses, the printer, cards, settings, login types, the sleep time and
 * messages through the class's public calls alone.
 */
package modelo;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9, job 1: the local records no screen uses yet, as calls. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseLocalTest {

    private DataBaseLocal db;

    @Before
    public void abrir() {
        db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
    }

    @After
    public void cerrar() {
        db.cerrar();
    }

    @Test
    public void direccionesGuardadas() {
        // Two addresses are stored for each of the last-argument values 1 and 2.
        // getDireccionesUnica is expected to return the later one of each, and getDirecciones
        // counts 3 for the five inserts.
        db.insertarDireccion(new Direccion(0, "Casa", 18.47, -69.90, 1));
        db.insertarDireccion(new Direccion(0, "Casa nueva", 18.48, -69.91, 1));
        db.insertarDireccion(new Direccion(0, "Trabajo", 18.50, -69.95, 2));
        db.insertarDireccion(new Direccion(0, "Oficina", 18.51, -69.96, 2));
        long gimnasio = db.insertarDireccion(new Direccion(0, "Gimnasio", 18.52, -69.97, 3));
        // The sixth insert returns 0 and is expected to store nothing: Gimnasio still answers for
        // value 3.
        assertEquals(0, db.insertarDireccion(new Direccion(0, "Dirección a guardar", 18.53, -69.98, 3)));

        assertEquals("Casa nueva", db.getDireccionesUnica(1).getNombre());
        assertEquals(-69.91, db.getDireccionesUnica(1).getLng(), 1e-9);
        assertEquals("Oficina", db.getDireccionesUnica(2).getNombre());
        assertEquals(18.51, db.getDireccionesUnica(2).getLat(), 1e-9);
        assertEquals(3, db.getDirecciones().size());
        assertEquals("Gimnasio", db.getDireccionesId((int) gimnasio).getNombre());

        db.eliminarDireccion((int) gimnasio);
        assertNull(db.getDireccionesId((int) gimnasio));
        assertEquals(2, db.getDirecciones().size());
    }

    @Test
    public void impresoraYTarjetas() {
        // With no printer stored, the address is the empty string, not null.
        assertEquals("", db.getDispositivo());
        db.insertar(new Dispositivo("Impresora", "00:11:22:33:44:55"));
        assertEquals("00:11:22:33:44:55", db.getDispositivo());
        // The second insertar returns 1 but is not read back. modificar then overwrites the stored
        // printer, as getDispositivo shows.
        assertEquals(1, db.insertar(new Dispositivo("Otra impresora", "66:77:88:99:AA:BB")));
        assertEquals(1, db.modificar(new Dispositivo("Tercera", "CC:DD:EE:FF:00:11")));
        assertEquals("CC:DD:EE:FF:00:11", db.getDispositivo());

        long id = db.insertarTjta(new Tjtas(null, "4111111111111111", "12", "25", "Ana Gómez", "123"));
        assertEquals("4111111111111111", db.getTjas().get(0).getMbn());
        // The update passes the insert's id as text. It changes the number, the fourth field and
        // the name, but the last field is expected to stay 123, not 999, and only one card may
        // remain.
        assertEquals(1, db.actualizarTjta(new Tjtas("" + id, "5500000000000004", "01", "27", "Ana G.", "999")));
        Tjtas tarjeta = db.getTjas().get(0);
        assertEquals("5500000000000004", tarjeta.getMbn());
        assertEquals("27", tarjeta.getMns());
        assertEquals("Ana G.", tarjeta.getNms());
        assertEquals("123", tarjeta.getMox());
        assertEquals(1, db.getTjas().size());
    }

    @Test
    public void ajustesYSesion() {
        // Each setter changes only its own value: estado 9 survives the later vibrador change.
        db.actualizarEstado(9);
        db.actualizarSonido(0);
        db.actualizarVibrador(0);
        assertEquals(0, db.getSonido());
        assertEquals(0, db.getVibrador());
        assertEquals(9, db.getEstado());
        db.actualizarVibrador(1);
        assertEquals(1, db.getVibrador());
        assertEquals(9, db.getEstado());

        // The sleep time is 0 until it is set, then at least the clock value read just before.
        assertEquals(0, db.getFechaDormido());
        long antes = System.currentTimeMillis();
        db.actualizarFechaDormir();
        assertTrue(db.getFechaDormido() >= antes);

        assertEquals(0, db.getUsuariosActivos());
        // Two tipoLogin calls leave 1 active user; eliminarTipo brings the count back to 0.
        db.tipoLogin(1, 1);
        db.tipoLogin(2, 1);
        assertEquals(1, db.getUsuariosActivos());
        db.eliminarTipo();
        assertEquals(0, db.getUsuariosActivos());

        // Each setter writes row 1 again once limpiarConfiguracion has emptied the table.
        db.limpiarConfiguracion();
        // After clearing, the rewritten row gives the untouched settings the value 1: estado after
        // a sonido write, and sonido after a vibrador write.
        db.actualizarSonido(0);
        assertEquals(1, db.getEstado());
        db.limpiarConfiguracion();
        db.actualizarEstado(9);
        assertEquals(9, db.getEstado());
        db.limpiarConfiguracion();
        db.actualizarVibrador(0);
        assertEquals(1, db.getSonido());
    }

    @Test
    public void unaBaseAnteriorSinMensajesLosGuardaTrasActualizarse() {
        // Rewrites the file db_empresa as an older database, at version 5 and without the login
        // table. Reopening it is expected to bring it up to date, so that a message can be saved
        // and read back.
        db.cerrar();
        SQLiteDatabase vieja = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("db_empresa"), null);
        vieja.execSQL("drop table login");
        vieja.setVersion(5);
        vieja.close();
        db.abrir();
        assertTrue(db.guardarMensajes(new MensajeChat("m1", 1, "Hola", 1000L), 1));
        assertEquals("Hola", db.getMensajes().get(0).getMensaje());
    }
}
