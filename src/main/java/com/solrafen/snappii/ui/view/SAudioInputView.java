/*
 * Records audio for a form: the icon is a microphone while the value is empty and a play symbol
 * once a recording is stored. A click is passed to sButtonClickListener, and the recording comes
 * back through onActivityResult. That method moves the recorded file into the app's media storage,
 * names it after the control id, and stores its path through setValue. Values pass through
 * clone(getControlId()) on the way in and on the way out.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.snappii.project_database.R;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {
    AudioInput audioInput;
    private SAudioValue value;

    public static SAudioInputView createView(Context context, AudioInput audioInput){
        SAudioInputView sAudioInputView = new SAudioInputView(context);
        sAudioInputView.setControlId(audioInput.getControlId());
        sAudioInputView.setFrame(audioInput.getFrame());
        sAudioInputView.audioInput = audioInput;
        sAudioInputView.setRequired(audioInput.isRequired());
        return sAudioInputView;
    }

    @Override
    public SAudioValue getValue() {
        // Returns null until setValue has been called.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SAudioValue value) {
        // The argument is dereferenced, so it must not be null. The icon follows the value's empty
        // flag, and the listener hears of the change only when it wants to receive.
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            setIconResourceId(R.drawable.ic_mic_black_72dp);
        } else {
            setIconResourceId(R.drawable.ic_play_circle_outline_black_72dp);
        }
        super.setValue(this.value);
        refreshIcon();
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    public SAudioInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setIconResourceId(R.drawable.ic_mic_black_72dp);
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Only results for this control with RESULT_OK are handled; the method returns false in
        // every case.
        if (getControlId().equals(sbundle.getControlId()) && sbundle.getResultCode() == Activity.RESULT_OK) {
            SAudioValue newValue = new SAudioValue(getControlId());
            // The new value starts empty and is only marked non-empty after the file has been
            // moved.
            newValue.setEmpty(true);
            boolean success = true;
            try {
                Uri recordUri = sbundle.getData().getData();
                String realPath = recordUri.getPath();
                File srcFile = new File(realPath);
                // The destination is named by the control id; control "audio1" gives "audio1.m4a".
                File dstFile = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".m4a");
                Files.move(srcFile, dstFile);
                newValue.setPath(dstFile.getAbsolutePath());
                newValue.setEmpty(false);
            } catch (IOException ex) {
                Timber.e(ex, "on saving audio");
                success = false;
            }
            // If the move failed, a localized error toast is shown and the current value stays
            // unchanged.
            if (!success) {
                Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
            } else {
                setValue(newValue);
                notifyUserInputListener();
            }
        }
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        // Recording itself is not started here; the click listener must launch it so that the
        // result reaches onActivityResult.
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
