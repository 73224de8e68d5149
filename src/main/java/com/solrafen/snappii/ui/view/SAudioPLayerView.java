/*
 * Plays a stored audio value with a play/pause toggle, a stop button, a seek bar and a time label,
 * styled from the control's options and colour theme. Playback goes through the shared
 * AudioController. play() creates a PlaybackSession whose track id comes from
 * AudioUtils.createAudioId, and enable() picks up the controller's current session again when its
 * track id matches this view's, so a recreated view shows audio that is already playing. A Handler
 * re-posts ElapsedTimeUpdater every second to move the seek bar and the label.
 * ViewPlaybackSessionListener updates the controls when the session stops, pauses, fails or is
 * destroyed, and a null or empty value keeps every control disabled.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.AudioTrack;
import com.solrafen.snappii.audio.AudioUtils;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.audio.PlaybackSessionListener;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ControlTheme;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAudioValue;

import timber.log.Timber;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Stays DUMMY, because setSViewListener discards its argument.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SAudioValue value;
    private AudioPlayer control;
    private ToggleButton playPauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private Handler updateHandler;
    /**
     * The session this view drives: null while disabled or before the first play(), and kept
     * through stop() and reset() so a later play() reuses it.
     */
    private PlaybackSession playbackSession;
    private ViewPlaybackSessionListener playbackSessionListener;
    /**
     * Tapping the time label flips this value; the label shows the new mode on the next update.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;

    public static SAudioPLayerView createView(Context context, AudioPlayer audioPlayer) {
        SAudioPLayerView sAudioPlayerView = new SAudioPLayerView(context, audioPlayer);
        sAudioPlayerView.setControlId(audioPlayer.getControlId());
        sAudioPlayerView.setFrame(audioPlayer.getFrame());
        return sAudioPlayerView;
    }

    public SAudioPLayerView(Context context, AudioPlayer control) {
        super(context);

        this.control = control;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.audio_player, this);

        playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeView = (TextView)findViewById(R.id.time_view);

        customizeView();

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses only when a session exists and is playing; otherwise play() starts or
                // resumes, creating a session if needed.
                if (playbackSession != null && playbackSession.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownType = countDownType == CountDownType.ELAPSED_TIME
                                ? CountDownType.REMAINING_TIME : CountDownType.ELAPSED_TIME;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar counts whole seconds, because updateTime sets its max to
                // duration/1000, so progress is multiplied by 1000 to get milliseconds; progress
                // 75 seeks to 75000. The seek happens only when the touch ends, and only if a
                // session exists.
                int time = seekBar.getProgress() * 1000;
                seekTo(time);
            }
        });

        updateHandler = new Handler();
        playbackSessionListener = new ViewPlaybackSessionListener();
        // The player starts inactive and stays so until setValue gets a non-empty value.
        disable();
    }

    private void customizeView() {
        if (!control.isShowStopButton()) {
            stopButton.setVisibility(GONE);
        }
        if (!control.isShowSeekBar()) {
            seekBar.setVisibility(GONE);
        }
        if (!control.isShowElapsedTime()) {
            timeView.setVisibility(GONE);
        }

        ControlTheme playerTheme;
        // Without a theme of its own, the control falls back to the app's button theme.
        if (control.getColorTheme() == null) {
            playerTheme = SnappiiApplication.getAppTheme().getButtonTheme();
        } else {
            playerTheme = control.getColorTheme();
        }

        int foregroundColor = playerTheme.getTextColor();
        boolean translucent = playerTheme.getTranslucent();

        setBackgroundColor(translucent ? Color.TRANSPARENT : playerTheme.getBackgroundColor());

        timeView.setTextColor(foregroundColor);
        // The MULTIPLY filter tints both button backgrounds and the seek bar's progress drawable
        // with the theme's text colour.
        PorterDuffColorFilter foregroundFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        stopButton.getBackground().setColorFilter(foregroundFilter);
        playPauseButton.getBackground().setColorFilter(foregroundFilter);
        seekBar.getProgressDrawable().setColorFilter(foregroundFilter);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null value is replaced by an empty one, which disables the controls.
        this.value = value != null ? value.clone(getControlId()) : SAudioValue.createEmpty();
        if (this.value.isEmpty()) {
            disable();
        } else {
            enable();
        }

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Without a value the controls stay disabled, as setValue leaves them.
        if (enabled && value != null && !value.isEmpty()) {
            enable();
        } else {
            disable();
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public String getControlId () {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        //noop
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the ticker and detaches the listener, so callbacks no longer reach this view; the
        // session itself is not stopped here.
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    /**
     * Dims and disables the controls, resets the display and forgets the session, so the next
     * enable() has to find it again through the controller.
     */
    private void disable() {
        playPauseButton.setEnabled(false);
        playPauseButton.setAlpha(0.27450980392156865f);
        stopButton.setEnabled(false);
        stopButton.setAlpha(0.27450980392156865f);
        seekBar.setEnabled(false);
        reset();

        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
        playbackSession = null;
    }

    private void enable() {
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1f);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1f);
        seekBar.setEnabled(true);

        // If the controller's current track belongs to this view, that session is adopted and the
        // listener is bound. Otherwise any old session is dropped and the ticker stops. The time,
        // the ticker and the toggle state then follow the outcome.
        boolean isPlaying = isPlayingMe();
        if (isPlaying) {
            playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
            if (playbackSession != null){
                playbackSession.bindListener(playbackSessionListener);
            }
        } else {
            if (playbackSession != null) {
                playbackSession.unbindListener();
            }
            playbackSession = null;
            stopUpdating();
        }
        updateTime(playbackSession);

        if (isPlaying) {
            updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        }
        updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
    }

    private boolean isPlayingMe() {
        boolean isPlaying = false;
        PlaybackSession currentPlaying = AudioController.getInstance(getContext()).getCurrentPlaying();
        if (currentPlaying != null) {
            AudioTrack playingTrack = currentPlaying.getTrack();
            // The id is built from the value's path, the control and this view; the caller must
            // make sure value is not null, as setValue and setEnabled both do before calling
            // enable().
            String audioId = AudioUtils.createAudioId(value.getPath(), control, this);
            isPlaying = playingTrack.getId().equals(audioId);
            Timber.d("playing: " + playingTrack.getId() + " current = " + audioId + "isPlaying = " + isPlaying);
        }
        return isPlaying;
    }


    /**
     * The session reference survives this, so pressing play afterwards reuses the same session.
     */
    private void stop() {
        if (playbackSession != null) {
            playbackSession.stop();
        }
        reset();
    }

    /**
     * Shows 00:00 with the toggle off, cancels the ticker and unbinds the listener, but keeps
     * playbackSession.
     */
    private void reset() {
        updatePlayPauseButton(false);
        updateTime(null);
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    private void stopUpdating() {
        // A null token removes every pending callback on this handler, including every queued
        // ElapsedTimeUpdater.
        updateHandler.removeCallbacksAndMessages(null);
    }

    private void pause() {
        if (playbackSession != null) {
            playbackSession.pause();
        }
        updatePlayPauseButton(false);
    }

    /**
     * Binds the listener before play() so that stop, pause and error callbacks are not missed,
     * then starts the one-second ticker and marks the toggle as playing.
     */
    private void play() {
        if (playbackSession == null) {
            AudioTrack audioTrack = new AudioTrack(value.getPath(), AudioUtils.createAudioId(value.getPath(), control, this));
            playbackSession = AudioController.getInstance(getContext()).createPlaybackSession(audioTrack);
        }
        playbackSession.bindListener(playbackSessionListener);
        playbackSession.play();
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton(true);
    }

    private void seekTo(int time) {
        if (playbackSession != null) {
            playbackSession.seekTo(time);
        }
    }

    private void updateTime(PlaybackSession playbackSession) {
        // A null session or a zero duration shows 00:00 with an empty bar. Take a duration of
        // 185000 ms at position 62000: the max is 185 and the progress 62, elapsed time shows
        // "01:02", and remaining time (123000/1000 = 123) shows "02:03". Integer division drops
        // partial seconds.
        if (playbackSession != null && playbackSession.getDuration() != 0) {
            int elapsedTimeInSeconds = playbackSession.getCurrentPosition() / 1000;
            int remainingTimeInSeconds = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;
            if (seekBar.getMax() != playbackSession.getDuration()/1000) {
                seekBar.setMax(playbackSession.getDuration()/1000);
            }
            seekBar.setProgress(elapsedTimeInSeconds);
            if (countDownType == CountDownType.ELAPSED_TIME) {
                showTime(elapsedTimeInSeconds);
            } else {
                showTime(remainingTimeInSeconds);
            }
        } else {
            showTime(0);
            seekBar.setProgress(0);
        }
    }

    private void updatePlayPauseButton(boolean isPlaying) {
        playPauseButton.setChecked(isPlaying);
    }

    private void showTime(int timeInSeconds) {
        // A negative time shows "--:--"; otherwise minutes and seconds are zero-padded to two
        // digits.
        if (timeInSeconds >= 0) {
            timeView.setText(String.format("%02d:%02d", timeInSeconds / 60, timeInSeconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    private class ElapsedTimeUpdater implements Runnable {
        @Override
        public void run() {
            // Reads the controller's current session rather than playbackSession, then re-posts
            // itself every second until stopUpdating removes it.
            updateTime(AudioController.getInstance(SAudioPLayerView.this.getContext()).getCurrentPlaying());
            updateHandler.postDelayed(this, 1000);
        }
    }

    private enum CountDownType {
        ELAPSED_TIME, REMAINING_TIME
    }

    private class ViewPlaybackSessionListener implements PlaybackSessionListener {
        @Override
        public void onStop() {
            updatePlayPauseButton(false);
            // Uses playbackSession, so the label shows where playback stopped.
            updateTime(playbackSession);
            stopUpdating();
        }

        @Override
        public void onPause() {
            updatePlayPauseButton(false);
            stopUpdating();
        }

        @Override
        public void onError() {
            reset();
        }

        @Override
        public void onDestroy() {
            reset();
            // The destroyed session is forgotten, so the next play() creates a fresh one.
            playbackSession = null;
        }
    }
}
