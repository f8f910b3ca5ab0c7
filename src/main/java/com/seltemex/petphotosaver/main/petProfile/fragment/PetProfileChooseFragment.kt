/*
 * Shows a one-column list of pet profiles so the user can add the currently selected photos to one
 * of them. The list is rebuilt from the shared PetProfileData store when the view is created, on
 * resume and when the fragment becomes visible again, and the adapter is then told to redraw.
 * Picking a profile collects file paths of the selected USB assets and hands them to
 * PetProfileHelper, which calls back to hide the progress message. Done clears the photo selection
 * shared with the viewer before going back.
 */
package com.seltemex.petphotosaver.main.petProfile.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.petProfile.PetProfile
import com.seltemex.petphotosaver.main.petProfile.PetProfileAdapter
import com.seltemex.petphotosaver.main.petProfile.PetProfileData
import com.seltemex.petphotosaver.main.petProfile.PetProfileHelper
import com.seltemex.petphotosaver.main.petProfile.PetProfileInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.isUserSelectingPhotos
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.utils.Tools

class PetProfileChooseFragment : DriveConnectionBaseFragment(), PetProfileInterface {
    private lateinit var recyclerView: RecyclerView
    private var petProfileAdapter: PetProfileAdapter? = null
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val petProfiles = ArrayList<PetProfile>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pet_profile_choose, container, false)

        initUI(view)

        return view
    }

    private fun initUI(view: View) {
        recyclerView = view.findViewById(R.id.rv_pet_profile_choose)
        // The count is read once when the view is built; with three selected assets the label
        // shows "3".
        val itemCount = "" + ViewerData.getInstance().selectedAssets.size
        view.findViewById<TextView>(R.id.app_bar_title).text = "Choose Pet Profile"
        view.findViewById<TextView>(R.id.tv_pet_profile_choose_selected_count).text = itemCount
        view.findViewById<Button>(R.id.btn_pet_profile_choose_create).setOnClickListener { createNewProfile() }
        view.findViewById<Button>(R.id.btn_pet_profile_choose_create_icon).setOnClickListener { createNewProfile() }
        view.findViewById<Button>(R.id.app_bar_done_button).setOnClickListener { onClickDone() }

        petProfileAdapter = PetProfileAdapter(petProfiles, this)
        val layoutManager = GridLayoutManager(context, 1)
        recyclerView.layoutManager = layoutManager
        // Stable ids let the RecyclerView match rows across the full redraws done after each
        // refresh.
        petProfileAdapter?.setHasStableIds(true)
        recyclerView.adapter = petProfileAdapter

        updatePetProfiles()
    }

    private fun updatePetProfiles() {
        petProfiles.clear()
        // Profiles are copied in the store's own index order by looking up each key with keyAt.
        for (index in 0 until PetProfileData.getInstance().profiles.size()) {
            val profile = PetProfileData.getInstance().profiles.get(PetProfileData.getInstance().profiles.keyAt(index))
            petProfiles.add(profile)
        }

        // The tab bar stays hidden while the user is still selecting photos.
        petProfileAdapter?.notifyDataSetChanged()

        (activity as? MainActivity)?.setTabBarVisibility(if (isUserSelectingPhotos()) View.GONE else View.VISIBLE)
    }

    override fun petProfileSelected(petProfile: PetProfile) {
        showProgressWithMessage("Adding images to profile.\nPlease wait...")
        // get list of file paths
        val assets = ViewerData.getInstance().selectedAssets
        val petPaths = ArrayList<String>()
        // Only PKC_USBAsset entries add a path; any other asset kind is skipped, so the list may
        // be empty.
        for (asset: PKAsset in assets) {
            if (asset is PKC_USBAsset) {
                // Assets with a SAF uri get their path converted by Tools.getFilepathForUsbFile;
                // the rest use filePath as is.
                if (asset.safUri != null) {
                    petPaths.add(Tools.getFilepathForUsbFile(asset.filePath))
                } else {
                    petPaths.add(asset.filePath)
                }
            }
        }

        // The callback hides the progress message shown above and redraws the rows.
        PetProfileHelper.addImagesToProfile(petProfile.id, petPaths) {
            hideProgress()

            petProfileAdapter?.notifyDataSetChanged()
            (activity as? MainActivity)?.setTabBarVisibility(if (isUserSelectingPhotos()) View.GONE else View.VISIBLE)
        }
    }

    private fun createNewProfile() {
        (activity as? MainActivity)?.addFragment(PetProfileCreateFragment(), "create_pet_profile")
    }

    private fun onClickDone() {
        // Selection mode and asset selection are cleared before goBack.
        setUserSelectingPhotos(false)
        ViewerData.getInstance().setAllAssetsSelected(false)
        goBack()
    }

    override fun onResume() {
        super.onResume()
        updatePetProfiles()
    }

    /**
     * Refreshes the list when this fragment shows again without a resume.
     */
    override fun didBecomeVisible() {
        super.didBecomeVisible()

        updatePetProfiles()
    }

}
