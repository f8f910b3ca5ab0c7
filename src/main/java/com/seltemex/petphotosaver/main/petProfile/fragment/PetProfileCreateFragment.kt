/*
 * Runs a form for creating a pet profile: the user enters a name, may pick a birth date and a
 * photo, selects a gender, and submits. The date dialog, the gender buttons and the photo result
 * each fill a field of the fragment (dateString, gender, avatar), and createProfile reads them all
 * together. On Android M and later, choosing a photo first requests storage permission with code
 * 304, then launches PhotoPickerActivity with code 306. A returned file is shown as a circular
 * preview and turned into a Base64 PNG. Submitting needs a non-blank name and leaves the screen
 * only when the Drive save reports success.
 */
package com.seltemex.petphotosaver.main.petProfile.fragment

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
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
import com.seltemex.petphotosaver.main.petProfile.PetProfileHelper
import com.seltemex.petphotosaver.photoPicker.PhotoPickerActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.utils.BitmapTools
import com.seltemex.petphotosaver.utils.GlideApp

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PetProfileCreateFragment : DriveConnectionBaseFragment() {

    private lateinit var petNameInput: EditText
    private lateinit var dobInput: EditText
    /**
     * Starts at the current moment and keeps the last picked date, so a reopened dialog shows that
     * date. Its time of day is never reset, so it carries into dateString.
     */
    private var myCalendar = Calendar.getInstance()
    /**
     * Stays null until a date is picked; the profile can then be created with no birth date.
     */
    private  var dateString: String? = null
    private lateinit var maleImageButton: Button
    private lateinit var femaleImageButton: Button
    /**
     * Defaults to male, so submitting without touching the gender buttons saves male.
     */
    private var gender = PetProfile.Gender.male
    private lateinit var circleImageView: CircleImageView
    private lateinit var profileImageBorder: View
    /**
     * Holds the Base64 PNG of the chosen photo, or null when no photo was chosen or encoding
     * failed.
     */
    private  var avatar: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pet_profile_create, container,
            false)

        // Returning true consumes each touch on the root, so the touch does not reach views behind
        // the form.
        view.setOnTouchListener { _, _ ->
            hideKeyboardIfNeeded()
            true
        }

        //Init ui
        initUI(view)

        return view
    }

    private fun initUI(view: View) {

        view.setOnClickListener { hideKeyboardIfNeeded() }
        view.isFocusable = false

        circleImageView = view.findViewById(R.id.iv_pet_profile_create_image)
        circleImageView.setOnClickListener { changeProfileImage() }

        profileImageBorder = view.findViewById(R.id.view_pet_profile_create_image_border)
        profileImageBorder.setOnClickListener { changeProfileImage() }

        petNameInput = view.findViewById(R.id.et_pet_profile_create_pet_name)

        dobInput = view.findViewById(R.id.et_pet_profile_create_pet_dob)

        // The picker reports a zero-based month, which Calendar.MONTH also uses, so month index 2
        // is stored unchanged and shown as "03".
        val date = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }

        dobInput.setOnClickListener {
            DatePickerDialog(context!!, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        maleImageButton = view.findViewById(R.id.btn_pet_profile_create_male_select)
        val maleImage = view.findViewById<Button>(R.id.btn_pet_profile_create_male)
        // The selection circle and the gender image share each handler, so tapping either one has
        // the same effect.
        maleImageButton.setOnClickListener {
            setGender(PetProfile.Gender.male)
        }

        maleImage.setOnClickListener {
            setGender(PetProfile.Gender.male)
        }

        femaleImageButton = view.findViewById(R.id.btn_pet_profile_create_female_select)
        val femaleImage = view.findViewById<Button>(R.id.btn_pet_profile_create_female)
        femaleImageButton.setOnClickListener {
            setGender(PetProfile.Gender.female)
        }

        femaleImage.setOnClickListener {
            setGender(PetProfile.Gender.female)
        }

        val createPetProfile = view.findViewById<Button>(R.id.btn_pet_profile_create_create_profile)
        createPetProfile.setOnClickListener { createProfile() }

        val title = view.findViewById<TextView>(R.id.app_bar_title)
        title.text = getString(R.string.pet_profile_create_title)

        val backButton = view.findViewById<ImageButton>(R.id.app_bar_back_button)
        backButton.setOnClickListener { goBack() }

        // The border stays hidden until onActivityResult receives a picked image.
        profileImageBorder.visibility = View.INVISIBLE

    }

    private fun changeProfileImage() {
        // check for read storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On these versions the picker is not opened here; it opens only from
            // onRequestPermissionsResult once request 304 is granted.
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 304)
        } else {
            if (activity == null) return
            showPhotoPicker()
        }
    }

    private fun showPhotoPicker() {
        //Show image picker
        val intent = Intent(context, PhotoPickerActivity::class.java)
        // The picker is limited to one image, which matches the single "uri" extra read in
        // onActivityResult.
        intent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1)
        activity!!.startActivityForResult(intent, 306)
    }

    private fun setGender(gender: PetProfile.Gender) {
        this.gender = gender
        updateMaleFemaleButtons()
    }

    private fun createProfile() {
        //Validate
        val name = petNameInput.text.toString().trim { it <= ' ' }
        if (name.isNotEmpty()) {

            //Create the pet profile
            showProgressWithMessage("Creating pet profile. Please wait...")
            // The callback gets a Boolean; the progress is hidden in both cases, and only true
            // leaves the screen.
            PetProfileHelper.createProfileOnDrive(name, dateString, gender, avatar) {
                hideProgress()
                if (it) goBack()
                else showSimpleAlert(getString(R.string.common_error), "Error creating pet profile")
            }
        } else showSimpleAlert(getString(R.string.common_error), getString(R.string.pet_profile_name_error))
    }

    private fun updateMaleFemaleButtons() {
        // Exactly one circle is marked selected, because gender holds a single value.
        femaleImageButton.setBackgroundResource(if (gender == PetProfile.Gender.female) R.drawable.circle_selected else R.drawable.circle_unselected)
        maleImageButton.setBackgroundResource(if (gender == PetProfile.Gender.male) R.drawable.circle_selected else R.drawable.circle_unselected)
    }

    private fun updateLabel() {
        // The field shows a two-digit year, while dateString keeps the four-digit year and the
        // time of day from myCalendar.
        val myFormat = "MM/dd/yy"
        val dbFormat = "yyyy-MM-dd HH:mm:ss"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        val dbSdf = SimpleDateFormat(dbFormat, Locale.US)
        dateString = dbSdf.format(myCalendar.time)
        dobInput.setText(sdf.format(myCalendar.time))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, results with other codes and results with no data are ignored.
        if (requestCode == 306 && resultCode == Activity.RESULT_OK && data != null) {
            val imageUrl = data.getStringExtra("uri")
            profileImageBorder.visibility = View.VISIBLE
            GlideApp.with(context!!).load(imageUrl).circleCrop().into(circleImageView)

            try {
                // If the "uri" extra is missing, the null check throws inside the try, so the
                // catch clears avatar.
                val bm = BitmapTools.decodeSampledBitmapFromFile(File(imageUrl!!), 400, 400)
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val inputStream: InputStream = ByteArrayInputStream(baos.toByteArray())
                val buffer = ByteArray(8192)
                val baos2 = ByteArrayOutputStream()
                var bytesRead: Int = inputStream.read(buffer)
                // Bytes are copied in 8192-byte chunks until read returns -1, giving the same
                // bytes as the PNG stream.
                while (bytesRead != -1) {
                    baos2.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                val data = baos2.toByteArray()
                inputStream.close()
                baos2.close()
                // Base64.DEFAULT wraps the output with line breaks, so the stored string contains
                // newlines.
                avatar = Base64.encodeToString(data, Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
                // If any step fails, the profile is created with no avatar, but the Glide preview
                // shown above stays in place, so the user is told.
                avatar = null
                showSimpleAlert(getString(R.string.common_error), "The chosen image could not be used")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result that arrives after the fragment is detached is dropped, because showPhotoPicker
        // needs the activity.
        if (activity == null) return
        when(requestCode) {
            304 -> {
                // The grant array is empty when the request is interrupted, and a denial does
                // nothing, so the user can tap the image again to ask once more.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //Permission granted now show photo picker.
                    showPhotoPicker()
                }
            }
        }
    }

}
