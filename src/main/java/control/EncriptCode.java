package control;

import java.security.SecureRandom;

public class EncriptCode {

    /**
     * Salted PBKDF2 (HMAC-SHA256, 10000 rounds) of the text: a random 16-byte salt and the hash, each
     * as lower-case hex, joined by ':'. The same text gives another value each time.
     */
    public static String hashClave(String texto) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = Utilidades.clave(texto, salt).getEncoded();
            return hex(salt) + ":" + hex(hash);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
