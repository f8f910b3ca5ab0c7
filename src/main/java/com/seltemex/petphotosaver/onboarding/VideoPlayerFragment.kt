/*
 * Plays the bundled promo video with playback controls and calls goBack when it finishes.
 */
package com.seltemex.petphotosaver.onboarding

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment

import kotlinx.android.synthetic.main.fragment_video_player.view.*

class VideoPlayerFragment : DriveConnectionBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video_player, container, false)

        initUI(view)

        return view
    }

    private fun initUI(view: View) {
        // Builds an android.resource URI from the package name and raw resource id; activity!!
        // relies on the fragment being attached, which holds during onCreateView.
        view.video_view.setVideoURI(Uri.parse("android.resource://" + activity!!.packageName + "/" + R.raw.promo_video))
        val mediaController = MediaController(context)

        view.video_view.setMediaController(mediaController)
        view.video_view.setOnCompletionListener(object: MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                goBack()
            }
        })

        view.video_view.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                // The controls appear once the media is ready, without a tap.
                mediaController.show()
            }
        })

        // VideoView waits until preparation completes before playing, so calling start right after
        // setting the URI is enough.
        view.video_view.start()
    }
}
