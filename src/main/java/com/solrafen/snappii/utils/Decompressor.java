/*
 * Wraps a gzip stream so that reading the wrapper gives the uncompressed bytes.
 */
package com.solrafen.snappii.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class Decompressor {
    private Decompressor() {
    }

    /**
     * The data that a gzip stream holds.
     */
    public static InputStream decompress(InputStream compressed) throws IOException {
        // The constructor reads the gzip header at once, so input that isn't gzip throws an
        // IOException here rather than on the first read.
        return new GZIPInputStream(compressed);
    }
}
