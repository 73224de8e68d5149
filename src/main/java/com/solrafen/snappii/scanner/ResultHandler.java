package com.solrafen.snappii.scanner;

/**
 * Told the code that an image was made of, or null when none was made.
 */
public interface ResultHandler {
    void onCompleted(DecodeResult decodeResult);
}
