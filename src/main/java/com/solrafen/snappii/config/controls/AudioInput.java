package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;

/**
 * A sound that the user records; the recording goes to the field that "fieldId" names.
 */
public class AudioInput extends FieldControl {
    /**
     * The recorder's quality settings; the recorder takes the ordinal.
     */
    public enum RecordQuality {
        LOW, MEDIUM, HIGH
    }

    @SerializedName("maxDuration")
    private int maxDuration;
    @SerializedName("recordQuality")
    private RecordQuality recordQuality = RecordQuality.MEDIUM;

    public AudioInput() {
    }

    /**
     * An audio input in the place of the given control, with its id and frame.
     */
    public AudioInput(SnappiiButton button) {
        super(button);
    }

    /**
     * The longest recording, in seconds; 0 for no limit.
     */
    public int getMaxDuration() {
        return maxDuration;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }
}
