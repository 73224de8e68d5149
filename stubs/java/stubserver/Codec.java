package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the server replacement: the encodings of the app's protocol. An encrypted call sends its
 * parameters as one form field "request", the base64 of the AES/CBC encryption of their URL query;
 * its answer is the base64 of the encrypted JSON, gzipped behind a 4-byte length first when the
 * call asked for compression. Errors are XML.
 */
final class Codec {
    // the protocol's key and initialisation vector, as the app has them
    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = {1, -4, 40, 78, -7, -115, 52, 67, -59, -53, 105, -78, 53, 78, -22, 30};

    private Codec() {
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(urlDecode(key), urlDecode(value));
        }
        return params;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decryptRequest(String encrypted) throws GeneralSecurityException {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(encrypted));
        return new String(plain, StandardCharsets.UTF_8);
    }

    static String encryptResponse(String json, boolean compress) throws GeneralSecurityException, IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        if (compress) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).array());
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(payload);
            }
            payload = out.toByteArray();
        }
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(payload));
    }

    static String errorXml(int code, String message) {
        return "<error><code>" + code + "</code><message>" + escape(message) + "</message></error>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
