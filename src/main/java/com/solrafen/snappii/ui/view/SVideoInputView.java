/*
 * Shows a video input whose value is a video file plus a thumbnail image. createView copies the
 * control's id, frame and required flag. setValue shows the thumbnail, not the video.
 * onActivityResult resolves the returned Uri to a file for the path and grabs one frame of the
 * video as the thumbnail.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * A video input: the video's image in place of the icon once it has one.
 */
public class SVideoInputView extends ImageIconInputView<SVideoValue> implements WaitActivityResult {

    public static SVideoInputView createView(Context context, VideoInput input) {
        SVideoInputView view = new SVideoInputView(context);
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        return view;
    }

    public SVideoInputView(Context context) {
        super(context);
        setIconResourceId(R.drawable.ic_input_video);
        refreshIcon();
    }

    @Override
    public void setValue(SVideoValue value) {
        // The icon area shows the thumbnail's path, not the video's path. A null value, or a value
        // with no thumbnail, passes null.
        setValueWithImage(value, value != null ? value.getThumbnail() : null);
    }

    /**
     * A copy of the recorded or picked video on the device becomes the value, with a frame of it
     * as the thumbnail.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Returns false for another control's result or a non-OK one.
        if (!getControlId().equals(sbundle.getControlId()) || sbundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }
        Uri video = sbundle.getData().getData();
        SVideoValue value = new SVideoValue();
        value.setControlId(getControlId());
        // The same Uri is read twice: once here for the file, and again by saveThumbnail.
        value.setPath(FileUtils.resolveContent(getContext(), getControlId(), "", video).getAbsolutePath());
        // saveThumbnail may return null. The value is still set, just without an image.
        value.setThumbnail(saveThumbnail(video));
        value.setEmpty(false);
        setValue(value);
        notifyUserInputListener();
        return true;
    }

    /**
     * A frame of the video as a JPEG among the app's thumbnails; null when none can be had.
     */
    private String saveThumbnail(Uri video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), video);
            // Called with no time, so the retriever picks the frame itself. It may return null.
            Bitmap frame = retriever.getFrameAtTime();
            // The retriever is released as soon as the frame is in hand, before the file is
            // written.
            retriever.release();
            if (frame == null) {
                return null;
            }
            File thumbnail = InternalStorageProvider.getInstance().getAppStorage().thumbnails()
                    .newFile(getControlId() + System.currentTimeMillis() + ".jpg");
            Utils.saveBitmapToFile(thumbnail, frame);
            return thumbnail.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "No thumbnail of " + video);
            return null;
        }
    }
}
