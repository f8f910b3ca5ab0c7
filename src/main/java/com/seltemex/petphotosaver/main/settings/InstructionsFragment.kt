/*
 * Shows the how-to screen with a back button, a button that opens the video player and a button
 * that opens the help screen. onCreateView inflates the layout and hands it to initUI, which sets
 * the toolbar title and attaches every listener. The fragment extends DriveConnectionBaseFragment
 * rather than BaseFragment directly.
 */
package com.seltemex.petphotosaver.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.onboarding.VideoPlayerFragment
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment

class InstructionsFragment : DriveConnectionBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_instructions, container, false)
        initUI(view)
        return view
    }

    private fun initUI(view: View) {

        val titleView = view.findViewById<TextView>(R.id.app_bar_title)
        titleView.setText("How to Use Pet Photo Saver")

        val toolbarBackButton = view.findViewById<View>(R.id.app_bar_back_button)
        toolbarBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goBack()
            }
        })

        val playButton = view.findViewById<ImageButton>(R.id.btn_instructions_play)
        playButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // This uses a direct cast, so the host must be MainActivity when the button is
                // tapped. Any other host, or a null activity after detach, makes the cast throw. A
                // new player fragment is created on each tap.
                val videoPlayerFragment = VideoPlayerFragment()
                (activity as MainActivity).addFragment(videoPlayerFragment, "video_player")
            }
        })

        val viewInstructionsButton = view.findViewById<Button>(R.id.btn_instructions_view_instructions)
        viewInstructionsButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
            }
        })

        val helpButton = view.findViewById<Button>(R.id.btn_instructions_help)
        helpButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // This is a safe cast: with another host or no activity attached, the tap is
                // ignored. Otherwise a fresh HelpFragment is added under the "help_fragment" tag
                // on every tap.
                val mainActivity = activity as? MainActivity
                if (mainActivity != null) {
                    mainActivity.addFragment(HelpFragment(), "help_fragment")
                }
            }
        })
    }

}
