/*
 * Lets the user edit the currently selected pet profile: name, date of birth, gender and avatar
 * image. initUI copies the selected profile from PetProfileData into updatedPetProfile, fills the
 * controls from it, and every later edit changes only that copy. To change the avatar, the screen
 * asks for storage permission with request 304 and then opens PhotoPickerActivity with request
 * 306; onActivityResult turns the chosen file into a PNG, a Base64 string and a thumbnail on the
 * copy. Save sends the copy to Drive and, only when that succeeds, hands a fresh copy to
 * PetProfileData. Delete asks for confirmation, deletes on Drive, and on success flags the shared
 * profile and leaves the screen.
 */
package com.seltemex.petphotosaver.main.petProfile.fragment

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.petProfile.PetProfile
import com.seltemex.petphotosaver.main.petProfile.PetProfileData
import com.seltemex.petphotosaver.main.petProfile.PetProfileHelper
import com.seltemex.petphotosaver.photoPicker.PhotoPickerActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.utils.BitmapTools
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.GlideApp

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PetProfileManageFragment : DriveConnectionBaseFragment() {
    /**
     * The working copy that every control writes into; it is separate from
     * PetProfileData.instance.selectedProfile.
     */
    private lateinit var updatedPetProfile: PetProfile
    private lateinit var circleImageView: CircleImageView
    private lateinit var profileImageBorder: View
    private lateinit var petNameInput: EditText
    private lateinit var dobInput: EditText
    private lateinit var maleImageButton: Button
    private lateinit var femaleImageButton: Button

    /**
     * Stays null until the user picks a date, and saveProfile writes it only when it is not null,
     * so saving without picking a date keeps the stored date of birth.
     */
    private var dateString: String? = null
    /**
     * Starts at the current date and time and is never set from the stored date of birth, so it
     * only drives the picker and updateLabel.
     */
    private var myCalendar = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pet_profile_manage, container, false)

        // Returning true consumes every touch on the root view after hiding the keyboard.
        view.setOnTouchListener { _, _ ->
            hideKeyboardIfNeeded()
            true
        }

        initUI(view)

        return view
    }

    private fun initUI(view: View) {
        view.setOnClickListener { hideKeyboardIfNeeded() }

        // Fails with a NullPointerException if no profile is selected, so this screen must only be
        // opened after a selection. The edits go to a copy until a save succeeds.
        updatedPetProfile = copyOf(PetProfileData.instance.selectedProfile!!)

        view.isFocusable = false

        circleImageView = view.findViewById(R.id.iv_pet_profile_manage_image)
        circleImageView.setOnClickListener {
            changeProfileImage()
        }

        profileImageBorder = view.findViewById(R.id.view_pet_profile_manage_image_border)
        profileImageBorder.setOnClickListener {
            changeProfileImage()
        }

        petNameInput = view.findViewById(R.id.et_pet_profile_manage_pet_name)
        dobInput = view.findViewById(R.id.et_pet_profile_manage_pet_dob)
        // Receives the zero-based month that Calendar itself uses, so the values go straight in;
        // the hour and minute already in myCalendar are kept.
        val date = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, day)
            updateLabel()
        }
        dobInput.setOnClickListener {
            // The dialog opens on myCalendar's date, which is today until a date has been picked,
            // not on the pet's saved birth date.
            DatePickerDialog(context!!, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Each gender has two controls that both call setGender, but only the "_select" buttons
        // change their background to show the selection.
        val maleButton = view.findViewById<Button>(R.id.btn_pet_profile_manage_male)
        maleImageButton = view.findViewById(R.id.btn_pet_profile_manage_male_select)
        maleButton.setOnClickListener {
            setGender(PetProfile.Gender.male)
        }
        maleImageButton.setOnClickListener {
            setGender(PetProfile.Gender.male)
        }

        val femaleButton = view.findViewById<Button>(R.id.btn_pet_profile_manage_female)
        femaleImageButton = view.findViewById(R.id.btn_pet_profile_manage_female_select)
        femaleButton.setOnClickListener {
            setGender(PetProfile.Gender.female)
        }
        femaleImageButton.setOnClickListener {
            setGender(PetProfile.Gender.female)
        }

        view.findViewById<Button>(R.id.btn_pet_profile_manage_save).setOnClickListener {
            saveProfile()
        }

        view.findViewById<Button>(R.id.btn_pet_profile_manage_delete).setOnClickListener {
            promptDeleteProfile()
        }

        val titleView = view.findViewById<TextView>(R.id.app_bar_title)
        titleView.text = getString(R.string.pet_profile_create_title)

        val backButton = view.findViewById<ImageButton>(R.id.app_bar_back_button)
        backButton.setOnClickListener { goBack() }

        // Update the UI with the existing pet profile data
        petNameInput.setText(PetProfileData.instance.selectedProfile!!.name)
        // The stored form "yyyy-MM-dd HH:mm:ss" is shown as MM/dd/yy, so "2019-07-04 00:00:00"
        // becomes "07/04/19"; if parsing fails, the field is left empty and no error is shown.
        if (PetProfileData.instance.selectedProfile!!.dateOfBirth.isNotEmpty()) {
            try {
                val backFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = format.parse(PetProfileData.instance.selectedProfile!!.dateOfBirth)
                dobInput.setText(backFormat.format(date))
            } catch (e: Exception) {}
        }

        // Shows the existing thumbnail; the border stays hidden when the profile has no thumbnail.
        if (PetProfileData.instance.selectedProfile!!.avatarThumbnail != null && context != null)  {
            GlideApp.with(context!!)
                    .load(PetProfileData.instance.selectedProfile!!.avatarThumbnail)
                    .placeholder(R.drawable.loading_animation)
                    .error(R.drawable.green_exclamation_alert)
                    .into(circleImageView)
            profileImageBorder.visibility = View.VISIBLE
        }
        updateMaleFemaleButtons()
    }

    /** The shared profile gets the edits only through updatePet, after a successful save. */
    private fun copyOf(profile: PetProfile) = PetProfile(profile.id, profile.owner, profile.name, profile.avatarThumbnail,
            profile.avatarString, profile.dateOfBirth, profile.gender, profile.breed, profile.images)

    /**
     * On API 23 and up, permission is requested on every tap and the picker opens from
     * onRequestPermissionsResult; on older versions it opens directly, as long as the fragment is
     * attached.
     */
    private fun changeProfileImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 304)
        } else {
            activity ?: return

            showPhotoPicker()
        }
    }

    /**
     * Asks the picker for at most one image; 306 is the code that onActivityResult checks for.
     */
    private fun showPhotoPicker() {
        val intent = Intent(context, PhotoPickerActivity::class.java)
        intent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1)
        activity!!.startActivityForResult(intent, 306)
    }

    /**
     * Changes only the working copy; the shared profile is untouched until a save succeeds.
     */
    private fun setGender(gender: PetProfile.Gender) {
        updatedPetProfile.gender = gender

        updateMaleFemaleButtons()
    }

    private fun saveProfile() {
        // The trim removes spaces and control characters at both ends, so a name of only spaces
        // becomes empty and fails the check below. The name and date are copied in before that
        // check, so a save that stops early still leaves them in updatedPetProfile.
        updatedPetProfile.name = petNameInput.text.toString().trim { it <= ' ' }

        if (dateString != null) {
            updatedPetProfile.dateOfBirth = this.dateString!!
        }

        activity ?: return

        if (updatedPetProfile.name.isEmpty()) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.pet_profile_name_error))
            return
        }

        showProgressWithMessage("Updating profile. Please wait...")
        PetProfileHelper.editProfileOnDrive(updatedPetProfile) { success ->
            hideProgress()
            if (success) {
                // Passing a new copy keeps later edits to updatedPetProfile from reaching the
                // shared profile before the next successful save.
                PetProfileData.instance.updatePet(copyOf(updatedPetProfile))
                showSimpleAlert(getString(R.string.common_attention), "Pet profile was successfully updated")
            } else {
                showSimpleAlert(getString(R.string.common_attention), "There was an error updating the pet profile")
            }
        }
    }

    /**
     * Nothing is deleted unless the user taps the positive button, which closes the dialog first
     * and then starts the delete.
     */
    private fun promptDeleteProfile() {
        context ?: return

        val alert = CustomAlertDialog(context!!)
        alert.setTitle(getString(R.string.pet_profile_delete_alert_title))
        alert.setMessage(getString(R.string.pet_profile_delete_alert_message))
        alert.setCancelable(true)
        alert.setPositiveButton(getString(R.string.common_yes)) {
            alert.dismiss()
            deleteProfile()
        }
        alert.setNegativeButton(getString(R.string.common_no), null)
        alert.show()
    }


    /**
     * Uses the id of the shared selected profile; the copy has the same id.
     */
    private fun deleteProfile() {
        showProgressWithMessage("Deleting profile. Please wait...")
        // Only a delete that succeeded marks the profile deleted and closes the screen.
        PetProfileHelper.deleteProfileOnDrive(PetProfileData.instance.selectedProfile!!.id) { success ->
            hideProgress()
            if (success) {
                PetProfileData.instance.selectedProfile!!.wasDeleted = true
                goBack()
            } else {
                showSimpleAlert(getString(R.string.common_attention), "There was an error deleting the pet profile")
            }
        }
    }

    /**
     * A gender matching neither value leaves both buttons unselected.
     */
    private fun updateMaleFemaleButtons() {
        femaleImageButton.setBackgroundResource((if (updatedPetProfile.gender == PetProfile.Gender.female) R.drawable.circle_selected else R.drawable.circle_unselected))
        maleImageButton.setBackgroundResource((if (updatedPetProfile.gender == PetProfile.Gender.male) R.drawable.circle_selected else R.drawable.circle_unselected))
    }

    /**
     * Stores the date in the storage format with Locale.US and shows it as MM/dd/yy; picking 5
     * March 2020 gives a dateString of "2020-03-05 " followed by the time already held in
     * myCalendar, and the field shows "03/05/20".
     */
    private fun updateLabel() {
        val backFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateString = format.format(myCalendar.time)
        dobInput.setText(backFormat.format(myCalendar.time))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The picker's "uri" extra is treated as a file path below, and the preview is drawn with
        // a circle crop.
        if (requestCode == 306 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.getStringExtra("uri")
            // The preview is shown before encoding, so if encoding fails below, the image appears
            // but the profile's avatar is left unchanged, and the user is told.
            profileImageBorder.visibility = View.VISIBLE
            GlideApp.with(context!!)
                    .load(uri)
                    .circleCrop()
                    .into(circleImageView)

            try {
                // The image is decoded at a reduced sample size aimed at 400 by 400 and re-encoded
                // as PNG, which is lossless, so the quality value of 100 has no effect.
                val bitmap = BitmapTools.decodeSampledBitmapFromFile(File(uri!!), 400, 400)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val inputStream = ByteArrayInputStream(stream.toByteArray())
                // Copies the PNG bytes in 8192-byte chunks into a second stream; bytesOut ends up
                // with the same content as stream.toByteArray().
                val buffer = ByteArray(8192)
                val streamOut = ByteArrayOutputStream()
                var bytesRead: Int = inputStream.read(buffer)
                while (bytesRead != -1) {
                    streamOut.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                val bytesOut = streamOut.toByteArray()

                inputStream.close()
                streamOut.close()

                // Base64.DEFAULT inserts line breaks into the string; the thumbnail is decoded
                // from the same PNG bytes, so the string and the thumbnail match.
                updatedPetProfile.avatarString = Base64.encodeToString(bytesOut, Base64.DEFAULT)
                updatedPetProfile.avatarThumbnail = BitmapFactory.decodeByteArray(bytesOut, 0, bytesOut.size)
            } catch (ex: Exception) {
                ex.printStackTrace()
                showSimpleAlert(getString(R.string.common_error), "The chosen image could not be used")
            }
        }
    }

    /**
     * Only a grant for request 304 opens the picker; a denial or any other request code does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        activity ?: return

        if (requestCode == 304 && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPhotoPicker()
        }
    }

}
