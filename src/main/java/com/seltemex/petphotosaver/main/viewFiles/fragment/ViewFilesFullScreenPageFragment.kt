/*
 * Shows one asset, a picture or a video, as one page inside the activity's ViewPager. newInstance
 * sets the asset and stores its file path in the arguments. onCreateView binds the views, lays
 * them out by asset type, and subscribes to the pager's page changes. A video page starts with its
 * thumbnail and a play button. Play shows the player and the done bar, and done or any page
 * selection goes back to the thumbnail state. onDestroyView unsubscribes, so each created view
 * pairs one add with one remove.
 */
package com.seltemex.petphotosaver.main.viewFiles.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.utils.GlideApp

/**
 * Displays a single asset as a full screen page.
 */
class ViewFilesFullScreenPageFragment : BaseFragment() {

    /**
     * Set by newInstance; a page the system recreates (rotation, process restore) finds it again in
     * ViewerData by the file path kept in its arguments.
     */
    private lateinit var currentAsset: PKAsset

    private lateinit var imageView: ImageView
    private lateinit var doneLayout: LinearLayout
    private lateinit var videoPlayer: VideoView
    private lateinit var playButton: ImageButton
    private lateinit var doneButton: Button
    private var pager: ViewPager? = null

    // Registered on the activity's pager, so selecting any page pauses this page's video too,
    // including the page just selected; removed when this page's view goes.
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {

        override fun onPageSelected(position: Int) {
            //pause any playing videos immediately.
            pauseVideo()
        }
    }

    companion object {
        private const val ARG_FILE_PATH = "filePath"

        fun newInstance(asset: PKAsset): ViewFilesFullScreenPageFragment {
            val f = ViewFilesFullScreenPageFragment()
            f.currentAsset = asset
            // Arguments survive recreation while the field does not, so the path is the key
            // onCreateView matches on.
            f.arguments = Bundle().apply { putString(ARG_FILE_PATH, asset.filePath) }
            return f
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v =  inflater.inflate(R.layout.fragment_view_files_full_screen_page, container, false)
        // A recreated page whose asset is no longer listed stays empty.
        if (!::currentAsset.isInitialized) {
            // The first listed asset whose filePath equals the saved path becomes this page's
            // asset.
            currentAsset = ViewerData.instance.assets.firstOrNull { it.filePath == arguments?.getString(ARG_FILE_PATH) } ?: return v
        }
        imageView = v.findViewById(R.id.pv_view_files_full_screen_page)
        doneLayout = v.findViewById(R.id.ll_view_files_full_screen_page_done)
        videoPlayer = v.findViewById(R.id.vv_view_files_full_screen_page)
        playButton = v.findViewById(R.id.btn_view_files_full_screen_page_play)
        doneButton = v.findViewById(R.id.btn_view_files_full_screen_page_done)

        // Tapping the image, or anywhere else on the page, leaves the viewer.
        imageView.setOnClickListener { goBack() }
        v.setOnClickListener { goBack() }

        // Only video and picture assets get a layout; any other type keeps the layout's defaults.
        when (currentAsset.assetType) {
            PKAsset.PKAssetType.kAssetVideo -> updateUIForVideoAudio()
            PKAsset.PKAssetType.kAssetPicture -> updateUIForImage()
            else -> {}
        }

        // The pager belongs to the host activity, so this needs an attached activity whose layout
        // has that id, otherwise the !! throws.
        pager = activity!!.findViewById(R.id.vp_view_files_full_screen)
        pager!!.addOnPageChangeListener(pageChangeListener)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unsubscribing here keeps the pager from calling pauseVideo on views that belong to a
        // destroyed view.
        pager?.removeOnPageChangeListener(pageChangeListener)
        pager = null
    }


    /**
     * Puts back the thumbnail state; unlike pauseVideo it does not call pause on the player.
     */
    private fun videoDoneClickListener() {
        videoPlayer.visibility = View.GONE
        doneLayout.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    private fun playButtonClickListener() {
        videoPlayer.visibility = View.VISIBLE
        doneLayout.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        videoPlayer.start()
    }

    /**
     * Acts only for video assets. A NullPointerException from any step is swallowed, leaving the
     * later steps undone.
     */
    fun pauseVideo() {
        if (currentAsset.assetType == PKAsset.PKAssetType.kAssetVideo) {
            try {
                doneLayout.visibility = View.GONE
                videoPlayer.visibility = View.GONE
                playButton.visibility = View.VISIBLE
                videoPlayer.pause()
                currentAsset.cancelVideoThumbnail()
            } catch (e: NullPointerException) {

            }
        }
    }

    /**
     * The thumbnail goes into imageView and the play button shows over it; the source is set now,
     * but playback waits for the play button.
     */
    private fun updateUIForVideoAudio() {
        doneLayout.visibility = View.GONE
        videoPlayer.visibility = View.VISIBLE
        playButton.visibility = View.VISIBLE

        currentAsset.loadVideoThumbnail(imageView, context)

        doneButton.setOnClickListener { videoDoneClickListener()  }
        playButton.setOnClickListener { playButtonClickListener() }

        playButton.visibility = View.VISIBLE
        videoPlayer.setVideoURI(Uri.parse(currentAsset.url))
        // This method runs only for kAssetVideo, so the argument here is true; videoControls!!
        // throws if the player has no controls.
        videoPlayer.videoControls!!.setCanHide(
                currentAsset.assetType == PKAsset.PKAssetType.kAssetVideo)
        // Restarting on completion makes the video loop until paused or dismissed.
        videoPlayer.setOnCompletionListener { videoPlayer.restart() }

    }

    private fun updateUIForImage() {
        doneLayout.visibility = View.GONE
        videoPlayer.visibility = View.GONE
        playButton.visibility = View.GONE

        // Lower-casing lets ".BMP" match too; bmp files go through the asset's own thumbnail
        // loader instead of Glide, which shows a loading animation until the image arrives.
        val url = currentAsset.url.toLowerCase()
        if (url.endsWith(".bmp")) {
            currentAsset.loadVideoThumbnail(imageView, context)
        } else {
            GlideApp.with(this)
                    .load(currentAsset.url)
                    .placeholder(R.drawable.loading_animation)
                    .into(imageView)
        }
    }

}
