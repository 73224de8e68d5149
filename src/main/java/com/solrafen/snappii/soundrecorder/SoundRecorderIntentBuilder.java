package com.solrafen.snappii.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The intent that asks the device's sound recorder app for a recording: at most the given seconds
 * long (MediaStore's duration limit), in the given quality, written to the given file. The
 * recorder answers with the recording's URI as the result's data.
 */
public class SoundRecorderIntentBuilder {
    /**
     * The quality, as the ordinal of AudioInput.RecordQuality: 0 low, 1 medium, 2 high.
     */
    public static final String EXTRA_QUALITY = "quality";

    private int maxDuration;
    private int quality;
    private Uri file;

    public SoundRecorderIntentBuilder(Context context) {
    }

    /**
     * The longest recording in seconds; 0 for no limit.
     */
    public SoundRecorderIntentBuilder setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public SoundRecorderIntentBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public SoundRecorderIntentBuilder setFile(Uri file) {
        this.file = file;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }
        intent.putExtra(EXTRA_QUALITY, quality);
        if (file != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        }
        return intent;
    }
}
