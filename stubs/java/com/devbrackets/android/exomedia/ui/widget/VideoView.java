/*
 * Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView (ExoMedia 4.x API;
 * ExoMedia 5 needs media3 and AndroidX versions that do not link against API 29 here). A
 * FrameLayout holding Android's own android.widget.VideoView, which does the playing, with the
 * stand-in VideoControls over it (as with ExoMedia's default controls). Only the members the app
 * calls, and the few the controls need: setVideoURI, start, pause, restart, isPlaying,
 * setOnCompletionListener, getVideoControls. Tapping the view shows or hides the controls.
 * Playback errors are logged and end playback quietly (no platform error dialog). Only standard
 * android: attributes are read from the layout.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;

public class VideoView extends FrameLayout {

    private static final String TAG = "ExoMediaVideoView";

    private final android.widget.VideoView videoView;
    private final VideoControls videoControls;
    @Nullable private Uri videoUri;
    @Nullable private OnCompletionListener onCompletionListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        videoView = new android.widget.VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        videoControls = new VideoControls(context);
        addView(videoControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoControls.setVideoView(this);

        videoView.setOnCompletionListener(mp -> {
            videoControls.updatePlaybackState(false);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Playback error " + what + "/" + extra + " for " + videoUri);
            videoControls.updatePlaybackState(false);
            return true;
        });
    }

    /** Sets the video to play; playback starts with start(). A null Uri clears it. */
    public void setVideoURI(@Nullable Uri uri) {
        videoUri = uri;
        if (uri == null) {
            videoView.stopPlayback();
        } else {
            videoView.setVideoURI(uri);
        }
        videoControls.updatePlaybackState(false);
    }

    public void start() {
        videoView.start();
        videoControls.updatePlaybackState(true);
    }

    public void pause() {
        videoView.pause();
        videoControls.updatePlaybackState(false);
    }

    /**
     * Seeks to the beginning and plays. Returns false (doing nothing) when no video is set.
     */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        videoView.seekTo(0);
        start();
        return true;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void setOnCompletionListener(@Nullable OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** The controls shown over the video; never null in this stand-in. */
    @Nullable
    public VideoControls getVideoControls() {
        return videoControls;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (videoControls.isVisible()) {
            videoControls.hide();
        } else {
            videoControls.show();
            if (isPlaying()) {
                videoControls.hideDelayed();
            }
        }
        return true;
    }
}
