/*
 * Produces the lowercase hexadecimal MD5 of a string's UTF-8 bytes, or an empty string for blank
 * input or any failure. md5 hashes the bytes, and convertToHex writes each digest byte as two hex
 * characters, high half first.
 */
package com.solrafen.snappii.utils;

import java.security.MessageDigest;

import timber.log.Timber;

public class Md5 {
    private static String convertToHex(byte[] data) {
        String hex;
        if (data == null || data.length == 0) {
            hex = "";
        } else {
            StringBuilder buf = new StringBuilder();

            for (int i = 0; i < data.length; i++) {
                // Masking with 0x0F removes the sign bits that a negative byte brings when
                // widened. For example, byte -1 gives 15 for the high half and 15 for the low
                // half, written as "ff".
                int halfbyte = (data[i] >>> 4) & 0x0F;
                int two_halfs = 0;

                // The loop runs exactly twice per byte: first for the high half, then for the low
                // half set at the end of the first pass.
                do {
                    if ((0 <= halfbyte) && (halfbyte <= 9)) {
                        buf.append((char) ('0' + halfbyte));
                    } else {
                        buf.append((char) ('a' + (halfbyte - 10)));
                    }

                    halfbyte = data[i] & 0x0F;
                } while (two_halfs++ < 1);
            }

            hex = buf.toString();
        }

        return hex;
    }

    public static String md5(String value) {
        String md5;
        if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
            md5 = "";
        } else {
            try {
                MessageDigest hashEngine = MessageDigest.getInstance("MD5");
                byte[] bytes = value.getBytes("UTF-8");
                hashEngine.update(bytes, 0, bytes.length);
                // An MD5 digest is 16 bytes, so a successful result is 32 characters long.
                md5 = convertToHex(hashEngine.digest());
            } catch (Exception e) {
                Timber.e(e);
                md5 = "";
            }
        }

        return md5;
    }
}
