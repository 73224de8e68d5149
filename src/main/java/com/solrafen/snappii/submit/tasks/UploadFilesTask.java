package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.UploadEvent;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Uploads the files that the form's values name on the device (rows of its tables too, and a
 * video's thumbnail), and puts the address that the server keeps each one at in its place, and
 * in the field of its input on a PDF form. While the device is offline files wait, and so does
 * the submit; a file that no longer exists fails it for good.
 */
class UploadFilesTask extends FormPrepareTask {
    private final UploadProgressListener listener;
    private final SFormValue formValue;

    UploadFilesTask(UploadProgressListener listener, SFormValue formValue) {
        this.listener = listener;
        this.formValue = formValue;
    }

    @Override
    public void run() {
        List<SFileValue> files = new ArrayList<>();
        collectLocalFiles(formValue, files);
        if (!files.isEmpty() && !Utils.isConnected()) {
            return;
        }
        ActionResult result = new ActionResult();
        try {
            for (SFileValue value : files) {
                File file = new File(value.getPath());
                if (!file.isFile()) {
                    result.setResult("No file " + value.getPath());
                    result.setRecoverableAfterError(false);
                    setActionResult(result);
                    return;
                }
                if (listener != null) {
                    listener.uploadEvent(new UploadEvent(UploadEvent.Type.STARTED, value.getPath()));
                }
                value.setPath(NewSnappiiRequestor.getSharedInstance().uploadFile(file, listener));
                putIntoPdfFields(value);
                if (value instanceof SVideoValue && isLocal(((SVideoValue) value).getThumbnail())) {
                    SVideoValue video = (SVideoValue) value;
                    video.setThumbnail(NewSnappiiRequestor.getSharedInstance().uploadFile(new File(video.getThumbnail()), listener));
                }
                if (listener != null) {
                    listener.uploadEvent(new UploadEvent(UploadEvent.Type.FINISHED, file.getPath()));
                }
            }
            setSuccessfullyFinished(true);
        } catch (IOException e) {
            Timber.e(e, "Upload failed");
            result.setResult(e.getMessage());
            setActionResult(result);
        }
    }

    /**
     * The field of the file's input on a PDF form, filled before the upload, takes its address.
     */
    private void putIntoPdfFields(SFileValue file) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SPdfFormValue) {
                for (PdfField field : ((SPdfFormValue) value).getPdfFormFields()) {
                    if (file.getControlId().equals(field.name)) {
                        field.value = file.getPath();
                    }
                }
            }
        }
    }

    private static void collectLocalFiles(SFormValue form, List<SFileValue> files) {
        for (SValue value : form.getValues()) {
            if (value instanceof SFileValue && isLocal(((SFileValue) value).getPath())) {
                files.add((SFileValue) value);
            } else if (value instanceof SFormValue) {
                collectLocalFiles((SFormValue) value, files);
            } else if (value instanceof STableValueBase) {
                for (SFormValue row : ((STableValueBase) value).getRows()) {
                    collectLocalFiles(row, files);
                }
            }
        }
    }

    /**
     * A path on the device, not an address of a file that is on a server already.
     */
    private static boolean isLocal(String path) {
        return path != null && !path.isEmpty() && !path.contains("://");
    }
}
