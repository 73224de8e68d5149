package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Handles a tap on a video input: offers to record a video with the camera app or to pick one from
 * the gallery, and, once the input has a video, to play or clear it. The view gets the recorded or
 * picked video's URI as the result of the request, with "activityResultDocumentType" "RecordVideo"
 * or "ChooseFromLibrary" in the bundle. The context must be an RxPermissionDispatcherActivity.
 */
public class VideoInputClickListener implements Executor {

    private final Context context;
    private final VideoInput videoInput;
    private final SVideoInputView inputView;

    public VideoInputClickListener(Context context, VideoInput videoInput, SVideoInputView inputView) {
        this.context = context;
        this.videoInput = videoInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        final SVideoValue value = inputView.getValue();
        final boolean hasVideo = value != null && !value.isEmpty() && StringUtils.isNotBlank(value.getPath());
        // The options and the actions below keep the same order.
        final List<Runnable> actions = new ArrayList<>();
        List<String> options = new ArrayList<>();
        if (hasVideo) {
            options.add(Utils.getLocalString("playButton", "Play"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    play(context, value);
                }
            });
        }
        options.add(Utils.getLocalString("recordVideoButton", "Record Video"));
        actions.add(new Runnable() {
            @Override
            public void run() {
                CameraPermission.whenGranted(context, "Camera permission is needed to record a video", new Runnable() {
                    @Override
                    public void run() {
                        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "RecordVideo");
                    }
                });
            }
        });
        options.add(Utils.getLocalString("chooseFromLibraryButton", "Choose from Library"));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("video/*");
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                start(pickIntent, "ChooseFromLibrary");
            }
        });
        if (hasVideo) {
            options.add(Utils.getLocalString("clearButton", "Clear"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    SVideoValue empty = new SVideoValue();
                    empty.setControlId(videoInput.getControlId());
                    empty.setEmpty(true);
                    inputView.setValue(empty);
                }
            });
        }
        ViewUtils.showOptions(context, options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actions.get(which).run();
            }
        });
    }

    /**
     * Starts the app for the video; its answer goes to this input.
     */
    private void start(Intent intent, String resultType) {
        SBundle bundle = new SBundle(videoInput.getControlId());
        bundle.getBundle().putString("activityResultDocumentType", resultType);
        int code = ActivityResultBus.getInstance().generateRequestCode(bundle);
        try {
            ((Activity) context).startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            Timber.e("No video applications found on device");
            Toast.makeText(context, "No video applications found on device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the value's video in the device's video player.
     */
    public static void play(Context context, SVideoValue value) {
        Uri videoUri = Uri.parse(value.getPath());
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        // A plain path is handed to the player through a FileProvider URI that it may read.
        if (StringUtils.isEmpty(videoUri.getScheme())) {
            videoUri = FileUtils.convertUriForFileProvider(context, new File(value.getPath()));
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        playIntent.setDataAndType(videoUri, "video/*");
        try {
            context.startActivity(playIntent);
        } catch (ActivityNotFoundException e) {
            Timber.e("No video players found on device");
            Toast.makeText(context, "No video players found on device", Toast.LENGTH_LONG).show();
        }
    }
}
