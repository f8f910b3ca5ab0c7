/*
 * Backs a settings screen that saves detection and backup options to Preferences and can run one
 * gallery photo through ImageClassifier. Each control writes its value to Preferences, then calls
 * an update method that redraws its button image from Preferences, so nothing here holds the shown
 * state. initUI must run before any update method or click, because it assigns the lateinit views
 * those methods read. A photo picked with request code 303 comes back through onActivityResult, is
 * previewed, then scanned by scanSelectedPhoto, which writes labels and probabilities into
 * imagePrediction.
 */
package com.seltemex.petphotosaver.main.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.main.backup.tensorFlowLite.ImageClassifier
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.utils.BackupType
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.utils.TAG
import java.io.IOException

class AdvancedSettingsFragment : BaseFragment() {

    /**
     * The five threshold buttons act as one radio group. Which one looks selected is recomputed
     * from Preferences.thresholdOffset in updateThreshold and is not stored here.
     */
    private lateinit var thresholdNone: ImageButton
    private lateinit var thresholdLow: ImageButton
    private lateinit var thresholdMedium: ImageButton
    private lateinit var thresholdHigh: ImageButton
    private lateinit var thresholdVeryHigh: ImageButton

    private lateinit var displayPredictionButton: ImageButton

    private lateinit var safButton: ImageButton

    private lateinit var imagePrediction: TextView
    private lateinit var selectedImage: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_advanced_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
    }

    /**
     * Reading any lateinit view before this runs throws UninitializedPropertyAccessException. That
     * is why each update call below comes only after the views it draws are found.
     */
    fun initUI(view: View) {
        val appBarTitle: TextView = view.findViewById(R.id.app_bar_title)
        appBarTitle.text = getString(R.string.advanced_title)

        val helpScanPhotoBtn: Button = view.findViewById(R.id.btn_help_scan_photo)
        val helpScanPhotoArrow: ImageButton = view.findViewById(R.id.btn_help_scan_photo_arrow)
        // scanPhotoClick builds a new listener on each call, so the text button and the arrow get
        // separate objects that start the same pick.
        helpScanPhotoBtn.setOnClickListener(scanPhotoClick())
        helpScanPhotoArrow.setOnClickListener(scanPhotoClick())
        selectedImage = view.findViewById(R.id.iv_help_selected_image)

        thresholdNone = view.findViewById(R.id.btn_help_threshold_none)
        thresholdLow = view.findViewById(R.id.btn_help_threshold_low)
        thresholdMedium = view.findViewById(R.id.btn_help_threshold_medium)
        thresholdHigh = view.findViewById(R.id.btn_help_threshold_high)
        thresholdVeryHigh = view.findViewById(R.id.btn_help_threshold_very_high)

        // Each button stores an exact float (0, 0.5, 1, 2 or 4) that updateThreshold later
        // compares with ==.
        thresholdNone.setOnClickListener {
            Preferences.thresholdOffset = 0.0f
            updateThreshold()
        }
        thresholdLow.setOnClickListener {
            Preferences.thresholdOffset = 0.5f
            updateThreshold()
        }
        thresholdMedium.setOnClickListener {
            Preferences.thresholdOffset = 1.0f
            updateThreshold()
        }
        thresholdHigh.setOnClickListener {
            Preferences.thresholdOffset = 2.0f
            updateThreshold()
        }
        thresholdVeryHigh.setOnClickListener {
            Preferences.thresholdOffset = 4.0f
            updateThreshold()
        }

        // Shows the saved offset as soon as the screen opens, before any click.
        updateThreshold()

        imagePrediction = view.findViewById(R.id.tv_help_image_prediction)
        displayPredictionButton = view.findViewById(R.id.btn_help_display_predictions_toggle)
        updatePredictionToggle()

        // Flips the saved flag first, then redraws, so the toggle always shows the value after the
        // flip.
        displayPredictionButton.setOnClickListener {
            Preferences.isDisplayLabelsEnabled = !Preferences.isDisplayLabelsEnabled
            updatePredictionToggle()
        }

        safButton = view.findViewById(R.id.btn_help_saf_toggle)
        safButton.setOnClickListener {
            toggleSAF()
        }
        // This button and the toggle both call toggleSAF, so either one switches the backup type.
        val selectDirectoryBtn: Button = view.findViewById(R.id.btn_help_saf)
        selectDirectoryBtn.setOnClickListener {
            toggleSAF()
        }
        updateSafToggle()
    }

    /**
     * Resets PKC_FileSystem before the type changes. OTG becomes SAF, and any other type becomes
     * OTG. The toggle is then redrawn and an alert shown.
     */
    private fun toggleSAF() {
        PKC_FileSystem.reset()
        Preferences.setBackupType(if (Preferences.backupType == BackupType.OTG) BackupType.SAF else BackupType.OTG)
        updateSafToggle()
        showSimpleAlert(getString(R.string.common_attention), getString(R.string.help_saf_enabled))
    }

    private fun scanPhotoClick(): View.OnClickListener {
        return View.OnClickListener {
            val photoPickerIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            // The pick result goes to the hosting activity, not this fragment, so onActivityResult
            // here runs only if the activity passes it on.
            activity!!.startActivityForResult(photoPickerIntent, 303)
        }
    }

    /**
     * If the offset is 2.0f, only thresholdHigh shows the selected image. A saved offset that
     * matches none of the five values leaves all five buttons unselected.
     */
    private fun updateThreshold() {
        val selectedId = R.drawable.threshold_selected
        val unselectedId = R.drawable.threshold_unselected
        thresholdNone.setImageResource(if (Preferences.thresholdOffset == 0.0f) selectedId else unselectedId)
        thresholdLow.setImageResource(if (Preferences.thresholdOffset == 0.5f) selectedId else unselectedId)
        thresholdMedium.setImageResource(if (Preferences.thresholdOffset == 1.0f) selectedId else unselectedId)
        thresholdHigh.setImageResource(if (Preferences.thresholdOffset == 2.0f) selectedId else unselectedId)
        thresholdVeryHigh.setImageResource(if (Preferences.thresholdOffset == 4.0f) selectedId else unselectedId)
    }

    // region Activity Callbacks
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "Activity Result")
        // Only this screen's own photo pick (303) is handled as a picked photo.
        if (resultCode == Activity.RESULT_OK && requestCode == 303) {
            // With a successful result, the code assumes a result Intent is present and throws if
            // data is null.
            val selectedImageUri: Uri? = data!!.data
            selectedImage.setImageURI(selectedImageUri)
            // An IOException from loading or scanning is only printed. The preview set above
            // stays, and the earlier prediction text is left in place.
            try {
                scanSelectedPhoto(selectedImageUri)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    // endregion

    @Throws(IOException::class)
    fun scanSelectedPhoto(imageUri: Uri?) {
        // A null Uri returns early, so the prediction text stays as it was.
        if (imageUri == null) {
            return
        }
        val bmap = MediaStore.Images.Media.getBitmap(context!!.contentResolver, imageUri)
        // Scale to the classifier's 224x224 input
        val scaledBitmap = Bitmap.createScaledBitmap(
            bmap,
            224,
            224,
            true
        )
        // A new classifier is built for every scan.
        val classifier = ImageClassifier(activity!!)
        val results = classifier.classifyFrame(scaledBitmap)
        scaledBitmap.recycle()
        // Each result is put in front of the text, so the lines come out in reverse order. For
        // example, results [cat 0.7, dog 0.2] show "dog - 0.2" on the first line and "cat - 0.7"
        // below it.
        var text = ""
        for (result in results) {
            text = "${result.label} - ${result.probability}\n" + text
        }

        imagePrediction.text = text
    }

    /**
     * Shows toggle_on when label display is enabled and toggle_off otherwise.
     */
    private fun updatePredictionToggle() {
        displayPredictionButton.setImageResource(if (Preferences.isDisplayLabelsEnabled) R.drawable.toggle_on else R.drawable.toggle_off)
    }

    /**
     * Only BackupType.SAF shows as on; every other type shows as off.
     */
    private fun updateSafToggle() {
        safButton.setImageResource(if (Preferences.backupType == BackupType.SAF) R.drawable.toggle_on else R.drawable.toggle_off)
    }
}
