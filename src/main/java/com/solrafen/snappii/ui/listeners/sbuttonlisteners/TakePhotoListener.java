package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;

import timber.log.Timber;

/**
 * Takes a photo with the device's camera app, once the camera permission is granted. The camera
 * writes the photo to a new file of the app's media; the control's view gets the result of the
 * request with "activityResultDocumentType" "TakePhoto" and the file's "filePath" in the bundle.
 * The context must be an RxPermissionDispatcherActivity.
 */
public class TakePhotoListener implements Executor {

    private final Context context;
    private final Control control;

    public TakePhotoListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public void execute() {
        CameraPermission.whenGranted(context, "Camera permission is needed to take a photo", new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        });
    }

    private void startCamera() {
        File photo = InternalStorageProvider.getInstance().getAppStorage().media().newFile(System.currentTimeMillis() + ".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes to the file through a content URI that it may write to.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.convertUriForFileProvider(context, photo));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        SBundle bundle = new SBundle(control.getControlId());
        bundle.getBundle().putString("activityResultDocumentType", "TakePhoto");
        bundle.getBundle().putString("filePath", photo.getAbsolutePath());
        int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
        try {
            ((Activity) context).startActivityForResult(cameraIntent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No camera applications found on device");
            Toast.makeText(context, "No camera applications found on device", Toast.LENGTH_LONG).show();
        }
    }
}
