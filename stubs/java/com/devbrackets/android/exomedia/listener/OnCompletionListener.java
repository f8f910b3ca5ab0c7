/*
 * Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnCompletionListener (ExoMedia
 * 4.x API; the served ExoMedia 5 needs media3/AndroidX versions that do not link against API 29
 * here). Called by the stand-in VideoView when playback reaches the end.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
