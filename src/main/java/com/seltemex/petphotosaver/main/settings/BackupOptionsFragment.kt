/*
 * Shows a settings screen with one image button per animal category and links each button to a
 * shared click handler and to its own preference key string. onCreateView inflates the layout and
 * passes the root to initUI. initUI must bind all seven button fields before attaching the
 * listeners, because the click handler identifies the pressed button by comparing it against those
 * fields. Each button is then passed with its key to updateButtonForBackupOption. The toolbar back
 * button leaves through goBack.
 */
package com.seltemex.petphotosaver.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseFragment

class BackupOptionsFragment : BaseFragment() {

    /**
     * These lateinit fields are assigned only in initUI, so reading one before onCreateView has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var dogButton: ImageButton
    private lateinit var catButton: ImageButton
    private lateinit var horseButton: ImageButton
    private lateinit var birdButton: ImageButton
    private lateinit var fishButton: ImageButton
    private lateinit var reptileButton: ImageButton
    private lateinit var smallAnimalButton: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_backup_options, container, false)
        initUI(view)
        return view
    }

    private fun initUI(view: View) {
        dogButton = view.findViewById(R.id.btn_backup_options_dog)
        catButton = view.findViewById(R.id.btn_backup_options_cat)
        horseButton = view.findViewById(R.id.btn_backup_options_horse)
        birdButton = view.findViewById(R.id.btn_backup_options_bird)
        fishButton = view.findViewById(R.id.btn_backup_options_fish)
        reptileButton = view.findViewById(R.id.btn_backup_options_reptile)
        smallAnimalButton = view.findViewById(R.id.btn_backup_options_small_animals)

        dogButton.setOnClickListener(buttonClick())
        catButton.setOnClickListener(buttonClick())
        horseButton.setOnClickListener(buttonClick())
        birdButton.setOnClickListener(buttonClick())
        fishButton.setOnClickListener(buttonClick())
        reptileButton.setOnClickListener(buttonClick())
        smallAnimalButton.setOnClickListener(buttonClick())

        updateButtonForBackupOption(dogButton, "doBackupDogs")
        updateButtonForBackupOption(catButton, "doBackupCats")
        updateButtonForBackupOption(horseButton, "doBackupHorses")
        updateButtonForBackupOption(birdButton, "doBackupBirds")
        updateButtonForBackupOption(fishButton, "doBackupFish")
        updateButtonForBackupOption(reptileButton, "doBackupReptiles")
        updateButtonForBackupOption(smallAnimalButton, "doBackupSmallAnimals")

        val toolbarBackButton = view.findViewById<View>(R.id.app_bar_back_button)
        toolbarBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goBack()
            }
        })
    }

    /**
     * Each call builds a fresh listener, so the seven buttons get seven separate instances. Every
     * instance branches on which field the clicked view equals, and since View does not override
     * equals, that is a reference comparison.
     */
    private fun buttonClick() : View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (view == dogButton) {

                } else if (view == catButton) {

                } else if (view == horseButton) {

                } else if (view == birdButton) {

                } else if (view == fishButton) {

                } else if (view == reptileButton) {

                } else if (view == smallAnimalButton) {

                }
            }

        }
    }

    /**
     * Receives a button paired with the key for its category's backup option, such as the dog
     * button with "doBackupDogs". initUI calls it once per button, after the listeners are set.
     */
    private fun updateButtonForBackupOption(button: ImageButton, backupOption: String) {

    }

    companion object {

        /**
         * Factory used instead of the constructor; it passes no arguments, so the fragment carries
         * no Bundle state.
         */
        fun newInstance(): BackupOptionsFragment {
            return BackupOptionsFragment()
        }
    }

}
