package com.solrafen.snappii.config.controls;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.config.themes.ControlTheme;

/**
 * Plays a recording, the one in the data source field that "fieldId" names: the buttons and
 * readouts that it shows, and its colours (the app's button theme when it names none).
 */
public class AudioPlayer extends FieldControl {
    @SerializedName("showStopButton")
    private boolean showStopButton = true;
    @SerializedName("showSeekBar")
    private boolean showSeekBar = true;
    @SerializedName("showElapsedTime")
    private boolean showElapsedTime = true;
    @SerializedName("colorTheme")
    private ButtonTheme colorTheme;

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public ControlTheme getColorTheme() {
        return colorTheme;
    }
}
