/*
 * Encrypts and decrypts text with AES-GCM under a key derived by PBKDF2 from a password and a
 * random salt, and builds random 20-character strings. Encriptar packs salt, IV and cipher text
 * into one Base64 string. Desencriptar splits that string at the same offsets and rebuilds the key
 * with clave from the stored salt.
 */
package control;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Utilidades {

    private static final String caracteres = "ABCDEFGHIJKLMNOPQRSTUVWXYZadabcdefghijklmnopqrstuvwxyz0123456789.#!@-_+=";

    public static String Encriptar(String texto, String clave) {
        String base64 = "";
        try {
            byte[] message = texto.getBytes("utf-8");
            // Salt and IV are random for each text and travel in front of the cipher text.
            byte[] salt = new byte[16], iv = new byte[12];
            new SecureRandom().nextBytes(salt);
            new SecureRandom().nextBytes(iv);
            SecretKey secretKeySpec = clave(clave, salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, iv));
            byte[] plainTextBytes = cipher.doFinal(message);
            // 28 is the 16-byte salt plus the 12-byte IV. A 5-byte text gives 21 bytes of cipher
            // text with its 16-byte tag, so 49 bytes in all and 68 Base64 characters.
            byte[] base64Bytes = Base64.encodeBase64(ByteBuffer.allocate(28 + plainTextBytes.length).put(salt).put(iv).put(plainTextBytes).array());
            base64 = new String(base64Bytes);
        } catch (Exception e) {
        }
        // Any exception leaves the empty string as the result.
        return base64;
    }

    public static String Desencriptar(String texto, String clave) {
        // null, not "", when the text is corrupt or the key is wrong.
        String base64 = null;
        try {
            byte[] message = Base64.decodeBase64(texto.getBytes("utf-8"));
            SecretKey secretKeySpec = clave(clave, Arrays.copyOf(message, 16));
            Cipher decipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 16 to 27 hold the IV, and everything from byte 28 on is cipher text plus tag,
            // matching the layout Encriptar writes.
            decipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, message, 16, 12));
            byte[] plainText = decipher.doFinal(message, 28, message.length - 28);
            base64 = new String(plainText, "UTF-8");
        } catch (Exception e) {
        }
        return base64;
    }

    /** The PBKDF2-HMAC-SHA256 key (10000 rounds, 256 bits) of a text and a salt; EncriptCode hashes with it too. */
    static SecretKey clave(String key, byte[] salt) throws Exception {
        // The same text and salt always give the same key, which is how Desencriptar rebuilds it
        // from the salt stored in front of the message.
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(key.toCharArray(), salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Builds 20 characters, each taken from caracteres at an index from 0 to 70 drawn with
     * Math.random.
     */
    public static String random() {
        String randomUrl = "";
        for (int x = 0; x < 20; x = x + 1) {
            int miNumero = (int) (Math.random() * 71);
            if (miNumero > 72) {
                miNumero = miNumero - ((int) (Math.random() * 20) + 1);
            }
            char letraRandom = caracteres.charAt(miNumero);
            randomUrl = randomUrl + letraRandom;
        }
        return randomUrl;
    }
}
