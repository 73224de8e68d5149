/*
 * Checks three helpers. Encryptor must round-trip a JSON string through its Base64 text, its raw
 * bytes and a stream. Md5 must give a fixed hex digest and handle blank input. Error must read the
 * message from an XML error body, or fall back when the body is incomplete.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.common.io.BaseEncoding;
import com.google.common.io.CharStreams;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class EncryptorTest {

    @Test
    public void encryptedStringDecryptsBackAsStringAndStream() throws Exception {
        String encrypted = Encryptor.Encrypt("{\"appId\":42}");
        assertNotEquals("{\"appId\":42}", encrypted);
        assertEquals("{\"appId\":42}", Encryptor.decryptToString(encrypted));

        // Decoding the Base64 text gives the raw cipher bytes that the byte-array and stream
        // decryptors take, so all three forms must agree.
        byte[] raw = BaseEncoding.base64().decode(encrypted);
        assertEquals("{\"appId\":42}", Encryptor.DecryptFromBytes(raw));
        String streamed = CharStreams.toString(new InputStreamReader(
                Encryptor.decrypt(new ByteArrayInputStream(raw)), "UTF-8"));
        assertEquals("{\"appId\":42}", streamed);
    }

    @Test
    public void md5OfKnownStringsAndBlank() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc"));
        // Input of only spaces gives an empty string rather than a digest of the spaces.
        assertEquals("", Md5.md5("  "));
    }

    @Test
    public void errorXmlGivesItsMessageAndMalformedXmlTheFallback() {
        assertEquals("App not found",
                Error.GetErrorFromXML("<error><code>404</code><message>App not found</message></error>").getError());
        // A body lacking its message, or, on the next line, its code gives the same fallback text.
        assertEquals("Unexpected error", Error.GetErrorFromXML("<error><code>1</code>").getError());
        assertEquals("Unexpected error", Error.GetErrorFromXML("<error><message>no code</message></error>").getError());
    }
}
