/*
 * Drives an audio input control. A tap either records straight away or, when a recording already
 * exists, offers to play, re-record or clear it. Recording passes a runtime permission check and
 * then launches a recorder activity for a result, using a request code from ActivityResultBus and
 * an output file created up front in app media storage. Playback and clearing work directly on the
 * value held by the input view. The context must be an Activity, and for recording an
 * RxPermissionDispatcherActivity, because both casts are made without checks.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.snappii.project_database.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class AudioInputClickListener implements Executor {

    private final AudioInput audioInput;
    private final Context context;
    private final SAudioInputView inputView;

    public AudioInputClickListener(Context context, AudioInput audioInput, SAudioInputView inputView) {
        this.context = context;
        this.audioInput = audioInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        // A null or empty value means nothing has been recorded yet, so the menu is skipped and
        // recording starts at once.
        final SAudioValue value = inputView.getValue();
        if (value != null && !value.isEmpty()) {
            String[] options = new String[]
                    {Utils.getLocalString("playButton", "Play"),
                            Utils.getLocalString("recordButton", "Record"),
                            Utils.getLocalString("clearButton", "Clear")
                    };
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cases follow the order of the options array: 0 is play, 1 is record and
                    // 2 is clear, so reordering one requires reordering the other.
                    switch (which){
                        case 0:
                            startPlaying(value);
                            break;
                        case 1:
                            startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                }
            };
            new AlertDialog.Builder(context).setItems(options, listener)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create().show();

        } else {
            startRecord();
        }
    }

    /**
     * Replaces the view's value with a fresh empty value for the same control rather than editing
     * the existing one.
     */
    private void clear() {
        SAudioValue newValue = new SAudioValue(audioInput.getControlId());
        newValue.setEmpty(true);
        inputView.setValue(newValue);
    }

    private void startPlaying(SAudioValue value) {
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.parse(value.getPath());
        // A path with no scheme, such as a bare file path, becomes a FileProvider content URI with
        // read access granted so another app can open it; a value that already has a scheme is
        // passed as it is.
        if (StringUtils.isEmpty(fileUri.getScheme())) {
            fileUri = FileUtils.convertUriForFileProvider(context, new File(value.getPath()));
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        playIntent.setDataAndType(fileUri, "audio/*");
        Activity activity = (Activity) context;
        // Checking for a handler first avoids the exception startActivity throws when no app can
        // play audio.
        if (playIntent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(playIntent);
        } else {
            Timber.e("No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        // Both permissions are requested together; the report says whether they are declared in
        // the manifest and whether all of them were granted.
        Observable<PermissionsReport> report = rpd.requestReport(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WAKE_LOCK);
        report.subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent();
                } else {
                    // Only the microphone permission decides whether a rationale is shown; when
                    // the system advises against showing one, the denial ends here with no
                    // message.
                    boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.RECORD_AUDIO);
                    if (showRationale) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Audio permission is needed to record the sound")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }


    private void startIntent() {
        Intent recorderIntent = getSoundRecorderIntent();
        // A null intent from the builder and a device without a recorder app take the same error
        // path.
        if (recorderIntent != null && recorderIntent.resolveActivity(context.getPackageManager()) != null) {
            SBundle bundle = new SBundle(audioInput.getControlId());
            // The request code comes from ActivityResultBus for a bundle that carries this
            // control's id.
            final int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
            Activity activity = (Activity) context;
            activity.startActivityForResult(recorderIntent, code);
        } else {
            Timber.e("No sound recorders found on device");
            Toast.makeText(context, "No sound recorders found on device", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent getSoundRecorderIntent() {
        // The file is named from the current time in milliseconds with an .mp4 suffix, so
        // recordings started at different milliseconds get different files.
        File file = InternalStorageProvider.getInstance().getAppStorage().media().newFile(System.currentTimeMillis() + ".mp4");
        Uri uri = Uri.fromFile(file);

        // The quality is passed as the enum constant's ordinal, so the first constant gives 0 and
        // reordering the enum changes the value sent.
        SoundRecorderIntentBuilder builder = new SoundRecorderIntentBuilder(context)
                .setMaxDuration(audioInput.getMaxDuration())
                .setQuality(audioInput.getRecordQuality().ordinal())
                .setFile(uri);

        return builder.build();
    }

}
