package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;

import timber.log.Timber;

/**
 * Picks a spreadsheet in another app for an upload input; the view gets the file's URI as the
 * result of the request, with "activityResultDocumentType" "SelectFromAnotherApp" in the bundle,
 * and uploads it to the input's data source. The context must be an Activity.
 */
public class DataUploadButtonListener implements Executor {

    private static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final Context context;
    private final SView sView;
    private final Control button;

    /**
     * The upload takes no values of the form.
     */
    public DataUploadButtonListener(Context context, SView sView, Control button, SFormValue formValue) {
        this.context = context;
        this.sView = sView;
        this.button = button;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute() {
        // The view keeps the picked file's path in its value, which must say what kind of file the
        // input takes.
        if (!(sView.getValue() instanceof SDataUploadValue)) {
            SDataUploadValue value = new SDataUploadValue(((FileUploadInput) button).getDocumentType());
            value.setControlId(button.getControlId());
            sView.setValue(value);
        }
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType(XLSX_MIME_TYPE);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        SBundle bundle = new SBundle(button.getControlId());
        bundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
        try {
            ((Activity) context).startActivityForResult(pickIntent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No applications to choose a file found on device");
            Toast.makeText(context, "No applications to choose a file found on device", Toast.LENGTH_LONG).show();
        }
    }
}
