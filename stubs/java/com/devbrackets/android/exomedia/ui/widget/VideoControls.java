/*
 * Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoControls (ExoMedia 4.x
 * API, see VideoView.java): the overlay of the stand-in VideoView, a centred play/pause button
 * using the platform's media icons. While the video plays the controls hide themselves after
 * DEFAULT_CONTROL_HIDE_DELAY ms, unless setCanHide(false) keeps them shown (setCanHide is the
 * member the app calls).
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

public class VideoControls extends FrameLayout {

    public static final long DEFAULT_CONTROL_HIDE_DELAY = 2000;

    private final ImageButton playPauseButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hide;
    @Nullable private VideoView videoView;
    private boolean canHide = true;
    private boolean isVisible = true;

    public VideoControls(Context context) {
        super(context);
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription("Play");
        playPauseButton.setOnClickListener(v -> {
            if (videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /** Whether the controls may hide; false shows them and keeps them shown. */
    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
        if (!canHide) {
            show();
        } else if (videoView != null && videoView.isPlaying()) {
            hideDelayed();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void show() {
        handler.removeCallbacks(hideRunnable);
        setVisibility(VISIBLE);
        isVisible = true;
    }

    /** Hides the controls now, if they may hide. */
    public void hide() {
        handler.removeCallbacks(hideRunnable);
        if (!canHide) {
            return;
        }
        setVisibility(INVISIBLE);
        isVisible = false;
    }

    public void hideDelayed() {
        handler.removeCallbacks(hideRunnable);
        if (canHide) {
            handler.postDelayed(hideRunnable, DEFAULT_CONTROL_HIDE_DELAY);
        }
    }

    /** Called by the VideoView when playback starts or stops. */
    void updatePlaybackState(boolean playing) {
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
        if (playing) {
            hideDelayed();
        } else {
            show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
