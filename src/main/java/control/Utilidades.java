package control;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Utilidades {

    private static final String caracteres = "ABCDEFGHIJKLMNOPQRSTUVWXYZadabcdefghijklmnopqrstuvwxyz0123456789.#!@-_+=";

    public static String Encriptar(String texto, String clave) {
        String base64 = "";
        try {
            String key = clave;
            byte[] message = texto.getBytes("utf-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] keyBytes = digest.digest(key.getBytes("utf-8"));
            keyBytes = Arrays.copyOf(keyBytes, 24);
            SecretKey secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(1, secretKeySpec);
            byte[] plainTextBytes = cipher.doFinal(message);
            byte[] base64Bytes = Base64.encodeBase64(plainTextBytes);
            base64 = new String(base64Bytes);
        } catch (Exception localException) {
        }
        return base64;
    }

    public static String Desencriptar(String texto, String clave) {
        String base64 = "";
        try {
            String key = clave;
            byte[] message = Base64.decodeBase64(texto.getBytes("utf-8"));
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] keyBytes = digest.digest(key.getBytes("utf-8"));
            keyBytes = Arrays.copyOf(keyBytes, 24);
            SecretKey secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
            Cipher decipher = Cipher.getInstance("DESede");
            decipher.init(2, secretKeySpec);
            byte[] plainText = decipher.doFinal(message);
            base64 = new String(plainText, "UTF-8");
        } catch (Exception localException) {
        }
        return base64;
    }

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
