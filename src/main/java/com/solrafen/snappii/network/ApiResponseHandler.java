/*
 * Turns a raw response stream into readable data. It undoes base64-wrapped encryption and then a
 * 4-byte-prefixed compression, each only when its flag is set. The flags are fixed at
 * construction, whether set directly, through bypass with both off, or through the Builder.
 * handleToString re-encodes a character reader as UTF-8 bytes, runs the same steps and reads the
 * result back into one String.
 */
package com.solrafen.snappii.network;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.input.ReaderInputStream;

import timber.log.Timber;

public class ApiResponseHandler {
    private final boolean useCompression;
    private final boolean useEncryption;

    /**
     * Returns a handler that passes the stream through unchanged.
     */
    public static ApiResponseHandler bypass() {
        return new ApiResponseHandler(false, false);
    }

    public ApiResponseHandler(boolean useCompression, boolean useEncryption) {
        this.useCompression = useCompression;
        this.useEncryption = useEncryption;
    }

    public InputStream handle(InputStream result) throws IOException {
        InputStream stream = result;
        // Null input gives null, with no step applied.
        if (result == null) {
            return null;
        }
        if (useEncryption) {
            stream = Encryptor.decrypt(BaseEncoding.base64().decodingStream(new InputStreamReader(stream, Charsets.UTF_8)));
        }
        // If the skip or decompression throws, the error is logged and thrown on.
        try {
            if (useCompression) {
                // Skips the 4-byte prefix that comes before the compressed data.
                ByteStreams.skipFully(stream, 4);
                stream = Decompressor.decompress(stream);
            }
        } catch (Exception e) {
            Timber.e(e);
            throw e;
        }

        return stream;
    }

    public String handleToString(Reader result) throws IOException {
        // The reader is re-encoded as UTF-8 bytes so the byte-level steps in handle can run on
        // text input.
        InputStream stream = handle(new ReaderInputStream(result, Charsets.UTF_8, 8196));
        // The whole decoded result is held in memory as one string.
        return stream != null ? CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8)) : null;
    }

    public static class Builder {
        private boolean useCompression = false;
        private boolean useEncryption;

        public Builder() {}

        public Builder useCompression(boolean useCompression) {
            this.useCompression = useCompression;
            return this;
        }

        public Builder useEncryption(boolean useEncryption) {
            this.useEncryption = useEncryption;
            return this;
        }

        public ApiResponseHandler build() {
            return new ApiResponseHandler(useCompression, useEncryption);
        }
    }

}
