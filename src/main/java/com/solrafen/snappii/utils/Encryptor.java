/*
 * Encrypts and decrypts strings, byte arrays, streams and bundled asset files with AES in CBC mode
 * and PKCS5 padding, using the fixed 16-byte key and IV held in the static fields. Each entry
 * point builds a new Cipher through getCipher, so calls share no cipher state. Text results travel
 * as Base64. Each method reports failure its own way: an empty string, null, the exception
 * message, or a null cipher.
 */
package com.solrafen.snappii.utils;

import android.content.res.AssetManager;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class Encryptor {

    // 16 bytes long
    public final static byte[] s_key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // 16 bytes long
    public final static byte[] s_iv = new byte[]{1, -4, 40, 78, -7, -115, 52, 67, -59, -53, 105, -78, 53, 78, -22, 30};


    /**
     * Takes raw ciphertext with no Base64 step. On any failure the exception message is returned
     * in place of plaintext. Decoding uses the platform default charset, as Encrypt does for
     * getBytes.
     */
    public static String DecryptFromBytes(byte[] inputArray) {
        try {
            Cipher decipher = getCipher(Cipher.DECRYPT_MODE);
            byte[] results = decipher.doFinal(inputArray);
            return new String(results);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes; for example, a 5-byte
     * input gives 16 bytes and 24 Base64 characters. Any failure leaves the empty string.
     */
    public static String Encrypt(String stringToEncrypt) {
        String result = "";
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] results = cipher.doFinal(stringToEncrypt.getBytes());
            result = BaseEncoding.base64().encode(results);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String decryptToString(String stringToDecrypt) {
        return new String(decrypt(stringToDecrypt));
    }

    /**
     * Reverses Encrypt by Base64-decoding and then decrypting. Bad Base64, bad padding or any
     * other failure returns null after logging the input.
     */
    public static byte[] decrypt(String stringToDecrypt) {
        byte[] result = null;
        try {
            Cipher decipher = getCipher(Cipher.DECRYPT_MODE);
            byte[] inputArray = BaseEncoding.base64().decode(stringToDecrypt);
            result = decipher.doFinal(inputArray);
        } catch (Exception e) {
            Timber.e("decryptToString error." + stringToDecrypt);
        }
        return result;
    }

    public static InputStream decrypt(InputStream encryptedStream) {
        // Decryption happens as the returned stream is read, and closing that stream also closes
        // encryptedStream.
        return new CipherInputStream(encryptedStream, getDecryptingCipher());
    }

    /**
     * The whole asset is read into memory in 16384-byte chunks because doFinal here takes the
     * complete ciphertext in one call. An open or read error gives an empty string, while a
     * decryption error gives DecryptFromBytes' exception message.
     */
    public static String DecryptConfig(AssetManager assets, String configFileName) {
        String result = "";
        try {
            InputStream myInput = assets.open(configFileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = myInput.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            result = DecryptFromBytes(buffer.toByteArray());
        } catch (Exception exc) {
            Timber.e(exc, "decryptToString config error");
        }
        return result;
    }

    /**
     * Wraps getCipher for callers that cannot handle its checked exceptions; on failure it prints
     * the stack trace and returns null.
     */
    public static Cipher getDecryptingCipher() {
        Cipher result = null;
        try {
            result = getCipher(Cipher.DECRYPT_MODE);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * decryptMode takes whichever Cipher mode the caller passes, encrypt as well as decrypt.
     * getInstance returns a new object on each call, so no cipher is reused after doFinal.
     */
    private static Cipher getCipher(int decryptMode) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher result = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(s_key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(s_iv);

        result.init(decryptMode, keySpec, ivSpec);
        return result;
    }

}
