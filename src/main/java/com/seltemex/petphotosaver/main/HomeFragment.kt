/*
 * Builds the home dashboard: drive storage usage, days since the last backup, three random photo
 * previews and a start-backup button. The fragment registers itself with ViewFilesLoader while
 * resumed or visible and removes itself when paused or hidden. It refreshes its views on load
 * completion or failure, on drive access being granted, and on returning to view. Without drive
 * permission, the backup button requests it and defers the launch through isStartingBackup.
 */
package com.seltemex.petphotosaver.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoadingInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.GlideApp
import com.seltemex.petphotosaver.utils.Tools

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale
import java.util.Random

class HomeFragment : DriveConnectionBaseFragment(), ViewFilesLoadingInterface {

    private lateinit var imagePreviewOne : CircleImageView
    private lateinit var imagePreviewTwo : CircleImageView
    private lateinit var imagePreviewThree : CircleImageView
    private lateinit var mostRecentBackup : TextView
    private lateinit var progressBar : ProgressBar
    private lateinit var progressText : TextView

    private var isStartingBackup : Boolean = false
    /**
     * Preview edge length in pixels, one third of the screen width; for example, a width of 1080
     * gives 360, which Glide uses to resize the thumbnails.
     */
    internal var size = Tools.screenWidth / 3

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        initUI(view)

        return view
    }

    private fun initUI(view : View) {
        // Registering here lets loading callbacks refresh the previews; onPause and
        // didBecomeInvisible remove the listener again.
        ViewFilesLoader.instance.addInterface(this)

        progressBar = view.findViewById<ProgressBar>(R.id.pb_home)
        progressText = view.findViewById<TextView>(R.id.tv_home_drive_storage)
        mostRecentBackup = view.findViewById<TextView>(R.id.tv_home_most_recent_backup)

        imagePreviewOne = view.findViewById<CircleImageView>(R.id.iv_home_preview_1)
        imagePreviewTwo = view.findViewById<CircleImageView>(R.id.iv_home_preview_2)
        imagePreviewThree = view.findViewById<CircleImageView>(R.id.iv_home_preview_3)

        view.findViewById<Button>(R.id.btn_home_start_backup).setOnClickListener {
            if (PetPhotoSaver.isDrivePermissionGranted) {
                startActivity(Intent(activity, BackupSearcherActivity::class.java))
            } else {
                isStartingBackup = true
                (activity as? BaseActivity)?.checkDriveAvailabilityAndPermissions()
            }
        }

        updateUIElements()
        hideKeyboardIfNeeded()
    }

    private fun updateUIElements() {
        // Returns early when the fragment is not attached, since getString and Glide below need a
        // context.
        if (context == null) {
            return
        }

        val totalSpace = PKC_FileSystem.getInstance().totalSpace

        // The usage calculation is skipped when the total is not positive, avoiding a division by
        // zero. For example, 25 free out of 100 total gives a fraction of 0.25 and progress 75.
        if (totalSpace > 0) {
            val free = PKC_FileSystem.getInstance().getFreeSpace().toDouble()
            val freeFraction = free / PKC_FileSystem.getInstance().getTotalSpace()

            val progress = ((1 - freeFraction) * 100).toInt()
            progressBar.progress = progress

            progressText.text = String.format(getString(R.string.home_drive_storage), progress)
        }

        // INVISIBLE hides the text but keeps its layout space.
        progressText.visibility = if (PKC_FileSystem.getInstance().getTotalSpace() > 0) View.VISIBLE else View.INVISIBLE

        // A count of zero reads "Today"; any other count is inserted into the last-backup format
        // string.
        val lastBackup = if (Tools.daysSinceLastBackup == 0) "Today" else String.format(getString(R.string.home_last_backup), Tools.daysSinceLastBackup)

        mostRecentBackup.text = lastBackup
        // A negative day count hides the label entirely.
        mostRecentBackup.visibility = if (Tools.daysSinceLastBackup < 0) View.INVISIBLE else View.VISIBLE

        // Each preview draws its own random index, so the same asset can appear more than once;
        // with a single asset, all three previews show it.
        if (ViewerData.instance.assets.size > 0) {
            var asset =
                ViewerData.instance.assets.get(Random().nextInt(ViewerData.instance.assets.size))
            var assetTwo =
                ViewerData.instance.assets.get(Random().nextInt(ViewerData.instance.assets.size))
            var assetThree =
                ViewerData.instance.assets.get(Random().nextInt(ViewerData.instance.assets.size))

            loadAssetToImageView(asset, imagePreviewOne)

            loadAssetToImageView(assetTwo, imagePreviewTwo)

            loadAssetToImageView(assetThree, imagePreviewThree)
        }
    }

    private fun loadAssetToImageView(asset : PKAsset, imageView: ImageView) {
        if (context == null) {
            return
        }

        var path = asset.url
        // USB assets load from their thumbnail URL instead of the full URL.
        if (asset is PKC_USBAsset){
            path = asset.thumbnailUrl
        }
        val lowercasePath = path?.lowercase(Locale.getDefault())

        // Only paths ending in .bmp in any letter case use the asset's own thumbnail loader; a
        // null path fails this comparison and goes to Glide.
        if (lowercasePath?.endsWith(".bmp") == true)
            asset.loadVideoThumbnail(imageView, context)
        else {
            // Glide scales to a size-by-size square, centre-crops the image, shows the loading
            // animation meanwhile, and caches both the original and the transformed image on disk.
            GlideApp.with(context!!).load(path)
                .override(size, size).centerCrop().placeholder(R.drawable.loading_animation)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView)
        }
    }


    // USB Files loading callbacks

    override fun viewFilesLoadingWasStarted() {
    }

    override fun viewFilesLoadingWasCompleted() {
        updateUIElements()
    }

    override fun viewFilesLoadingFailed() {
        updateUIElements()
    }

    // Drive Permission callbacks

    override fun driveAccessGranted() {
        super.driveAccessGranted()

        updateUIElements()

        // Opens the backup screen only when this grant follows a press of the start button, then
        // clears the flag so it happens once.
        if (isStartingBackup) {
            isStartingBackup = false;

            startActivity(Intent(activity, BackupSearcherActivity::class.java))
        }
    }

    // Tab Visibility

    override fun didBecomeVisible() {
        super.didBecomeVisible()

        // Registers again on becoming visible, because didBecomeInvisible removed the listener.
        ViewFilesLoader.instance.addInterface(this)

        if (context != null) {
            updateUIElements()
        }
    }

    override fun didBecomeInvisible() {
        super.didBecomeInvisible()

        // Hidden tabs stop receiving loading callbacks, so they do not refresh views nobody sees.
        ViewFilesLoader.instance.removeInterface(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause pairs with the registration in onResume.
        ViewFilesLoader.instance.removeInterface(this)
    }

    override fun onResume() {
        super.onResume()
        ViewFilesLoader.instance.addInterface(this)

        if (context != null) {
            updateUIElements()
        }
    }
}
