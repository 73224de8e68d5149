/*
 * Tests the audio controller's current playback session using Robolectric's shadow media player.
 * It checks play, pause, stop, duration and position on one session, and the events reported to
 * its listener. It also checks that starting another track destroys the old session, and that the
 * controller gives up audio focus when a track ends. The controller is obtained once from the
 * application, and each session created here comes from it. The test expects each new session's
 * play to make it the controller's current one.
 */
package com.solrafen.snappii.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.apache.commons.lang3.reflect.FieldUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    @Test
    public void sessionPlaysPausesStopsAndIsReportedAsCurrent() throws Exception {
        String url = "http://127.0.0.1/audio/track1.mp3";
        // MediaInfo gives the source a duration of 60000 ms and a preparation delay of 0.
        // getDuration is checked against this value.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioController controller = AudioController.getInstance(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        PlaybackSession session = controller.createPlaybackSession(new AudioTrack(url, "track1"));
        session.bindListener(new PlaybackSessionListener() {
            public void onStop() { events.add("stop"); }
            public void onPause() { events.add("pause"); }
            public void onError() { events.add("error"); }
            public void onDestroy() { events.add("destroy"); }
        });

        session.play();
        // Runs the work the player posts to the main looper, so that playback has started before
        // the checks.
        ShadowLooper.idleMainLooper();
        assertSame(session, controller.getCurrentPlaying());
        assertTrue(session.isPlaying());
        assertEquals(60000, session.getDuration());

        session.pause();
        assertFalse(session.isPlaying());
        session.play();
        assertTrue(session.isPlaying());
        session.stop();
        assertFalse(session.isPlaying());
        assertEquals(0, session.getCurrentPosition());
        // Pause and stop are each reported once. Resuming play adds no event.
        assertEquals("[pause, stop]", events.toString());

        // another track replaces the session, which is told it is destroyed
        String other = "http://127.0.0.1/audio/track2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlaybackSession next = controller.createPlaybackSession(new AudioTrack(other, "track2"));
        next.play();
        assertSame(next, controller.getCurrentPlaying());
        // Playing the second session destroys the first, which adds "destroy" to the first
        // session's events.
        assertEquals("[pause, stop, destroy]", events.toString());

        // a new session for the playing track becomes the current one, and the track's end gives
        // up the audio focus
        ShadowLooper.idleMainLooper();
        // This is the same track as the one now playing, but a new session object. It has to take
        // over as current.
        PlaybackSession again = controller.createPlaybackSession(new AudioTrack(other, "track2"));
        again.play();
        assertSame(again, controller.getCurrentPlaying());
        AudioManager audioManager = (AudioManager) FieldUtils.readField(controller, "audioManager", true);
        AudioManager.OnAudioFocusChangeListener otherApp = focusChange -> { };
        audioManager.abandonAudioFocus(otherApp);
        // Advancing the main looper 2 seconds passes the 1000 ms length given to track2, so the
        // shadow player reaches its end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(again.isPlaying());
        assertSame(controller, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }
}
