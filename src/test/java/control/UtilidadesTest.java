package control;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 9, job 2: text encryption and the random code. */
public class UtilidadesTest {

    @Test
    public void cifraConUnaClaveYGeneraCodigos() {
        String texto = "4111 1111 1111 1111";
        String cifrado = Utilidades.Encriptar(texto, "clave-del-cliente");
        assertFalse(cifrado.isEmpty());
        assertNotEquals(texto, cifrado);
        assertEquals(texto, Utilidades.Desencriptar(cifrado, "clave-del-cliente"));
        assertNotEquals(texto, Utilidades.Desencriptar(cifrado, "otra-clave"));
        // The same text gives another cipher text each time.
        assertNotEquals(cifrado, Utilidades.Encriptar(texto, "clave-del-cliente"));

        String codigo = Utilidades.random();
        assertTrue(codigo, codigo.matches("[A-Za-z0-9.#!@\\-_+=]{20}"));
        assertNotEquals(codigo, Utilidades.random());
    }
}
