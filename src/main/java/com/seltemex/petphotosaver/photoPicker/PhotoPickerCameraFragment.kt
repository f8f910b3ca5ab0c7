/*
 * Takes a photo with the system camera into a new MediaStore image entry, then passes that photo
 * to uCrop for a square crop. The camera permission is requested from initUI. The entry's URI is
 * kept in fileUri and written to the saved state, so it survives the fragment being recreated.
 * onActivityResult treats only request code 305 with RESULT_OK as a capture to crop. Any other
 * result removes this fragment from the tabbed host and switches its selected tab.
 */
package com.seltemex.petphotosaver.photoPicker

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.supportingFiles.BaseTabbedActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yalantis.ucrop.UCrop

import java.io.File

/**
 * The bundle key under which fileUri is saved and restored.
 */
private const val KEY_FILE_URI = "fileUri"

/**
 * Opens the camera as soon as the view is first created, then crops the captured photo to a square.
 */
class PhotoPickerCameraFragment: BaseFragment() {
    private lateinit var rxPermissions: RxPermissions
    /**
     * Stays null until the permission is granted and the MediaStore insert returns a URI.
     */
    private var fileUri: Uri? = null


    // Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_photo_picker, container, false)
        // Recreated while the camera app is in front: the camera is not opened again, and the
        // photo's target comes back for its result.
        fileUri = savedInstanceState?.getParcelable(KEY_FILE_URI)
        if (savedInstanceState == null) initUI(rootView)
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_FILE_URI, fileUri)
    }


    // UI

    fun initUI(rootView: View) {
        rxPermissions = RxPermissions(this)
        launchCamera()
    }

    fun launchCamera() {
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe { granted ->
                    when (granted) {
                        true -> {
                            // Inserts a row holding only the MIME type, so the camera writes into
                            // the URI the resolver returns. That URI is null if the activity is
                            // gone or the insert fails.
                            val values = ContentValues(1)
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                            fileUri = activity?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // The camera is launched only if some app handles the capture intent;
                            // otherwise nothing further happens.
                            if (intent.resolveActivity(activity!!.getPackageManager()) != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                                // Lets the camera app read and write the inserted entry.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                // Started from the activity with code 305, the value checked in
                                // onActivityResult.
                                activity!!.startActivityForResult(intent, 305)
                            }
                        }
                        else -> {
                            showSimpleAlert("Error", "Pet Photo Saver does not have access to your camera.")
                            val photoPickerActivity = activity as PhotoPickerActivity
                            // On denial, after the alert, the host is switched to index 0.
                            photoPickerActivity.setSelectedIndex(0)
                        }
                    }
                }
    }


    // Activity Result

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && requestCode == 305) {
            if(activity != null) {

                if(fileUri != null) {

                    // uCrop is given a file URI built from the entry's DATA path, not the content
                    // URI.
                    val sourceCropUri = Uri.parse("file://" + getRealPathFromURI(fileUri!!))
                    val currentTime = System.currentTimeMillis()
                    // Adding the current time in milliseconds to the name gives each crop its own
                    // file in the cache directory.
                    val destinationCropUri = Uri.fromFile(File(activity!!.getCacheDir(), "croppedImage $currentTime"))
                    // The crop is locked to a 1:1 ratio, and the result is capped at 400 by 400
                    // pixels.
                    val cropImage = UCrop.of(sourceCropUri, destinationCropUri)
                            .withAspectRatio(1.0f, 1.0f)
                            .withMaxResultSize(400, 400)
                    cropImage.start(activity!!)

                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
            // This branch handles any other request code or a non-OK result. The tab is set to 2
            // when the primary navigation fragment's tag is "driveFragment" and to 0 otherwise.
            val tabbedActivity = activity as BaseTabbedActivity
            tabbedActivity.removeCurrentFragment()

            val fragment = activity?.supportFragmentManager?.getPrimaryNavigationFragment()
            val fragmentTag = fragment?.getTag()

            val photoPickerActivity = activity as? PhotoPickerActivity
            if (fragmentTag == "driveFragment") {
                photoPickerActivity?.setSelectedIndex(2)
            } else {
                photoPickerActivity?.setSelectedIndex(0)
            }

        }
    }

    private fun getRealPathFromURI(contentURI: Uri): String {
        // Returns the DATA column of the first row. It returns an empty string when there is no
        // activity resolver or the query returns null.
        activity?.contentResolver?.let {

            val cursor = activity!!.contentResolver.query(contentURI, null, null, null, null)
            if (cursor != null) {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                val result: String = cursor.getString(idx)
                cursor.close()
                return result
            }
        }
        return ""
    }


}
