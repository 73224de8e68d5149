package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.submit.UploadEvent;

/**
 * Is told how the upload of a form's files goes: each file's start and end, and the bytes sent of
 * the file being sent.
 */
public interface UploadProgressListener {
    void uploadEvent(UploadEvent event);

    void uploadProgressChanged(long progressValue, long maxValue);
}
