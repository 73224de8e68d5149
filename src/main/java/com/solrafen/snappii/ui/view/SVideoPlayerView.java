/*
 * Shows a video player control using the video input's view. createView copies the id and frame
 * but not a required flag. A tap plays the value's video instead of recording one.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.VideoInputClickListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A video player: the image of its row's video, which a tap plays.
 */
public class SVideoPlayerView extends SVideoInputView {

    public static SVideoPlayerView createView(Context context, VideoPlayer player) {
        SVideoPlayerView view = new SVideoPlayerView(context);
        view.setControlId(player.getControlId());
        view.setFrame(player.getFrame());
        return view;
    }

    public SVideoPlayerView(Context context) {
        super(context);
    }

    @Override
    protected void onClickInternal(View v) {
        // A null value, or a value whose path is null, empty or blank, ignores the tap.
        if (getValue() != null && StringUtils.isNotBlank(getValue().getPath())) {
            VideoInputClickListener.play(getContext(), getValue());
        }
    }
}
