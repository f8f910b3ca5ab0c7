/*
 * Lists every pet profile held by PetProfileData in a one-column RecyclerView, with a progress
 * overlay while ViewFilesLoader is searching and an empty-state panel when there are no profiles.
 * onCreateView inflates the layout and hands it to updateUI, which binds the views, sets
 * isUiInitialized and then lets updateLoading choose between showing progress and rebuilding the
 * list. The fragment registers as a ViewFilesLoader listener in onResume and didBecomeVisible, and
 * unregisters in onPause and didBecomeInvisible. While registered, the loader's start, completion
 * and failure callbacks toggle the overlay and refill the list. Picking a profile or tapping a
 * create button opens another fragment through MainActivity.
 */
package com.seltemex.petphotosaver.main.petProfile.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.petProfile.PetProfile
import com.seltemex.petphotosaver.main.petProfile.PetProfileAdapter
import com.seltemex.petphotosaver.main.petProfile.PetProfileData
import com.seltemex.petphotosaver.main.petProfile.PetProfileInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoadingInterface
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.utils.TAG

class PetProfileViewAllFragment :
    DriveConnectionBaseFragment(), PetProfileInterface, ViewFilesLoadingInterface {

    private lateinit var recyclerView : RecyclerView

    /**
     * The adapter is built with this list, so reloadPetProfiles clears and refills it in place and
     * then notifies the adapter.
     */
    private var petProfiles = ArrayList<PetProfile>()

    private lateinit var petProfileAdapter : PetProfileAdapter
    private lateinit var progressMessage : TextView

    private lateinit var progressLayout : View
    private lateinit var noProfilesLayout : ConstraintLayout

    /**
     * Guards updateLoading and reloadPetProfiles: loader callbacks or visibility events can arrive
     * before updateUI assigns the lateinit views, and touching them earlier would throw.
     */
    private var isUiInitialized = false
    
    override fun onCreateView(inflater: LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {

        val view = inflater.inflate(R.layout.fragment_pet_profile_view_all, container, false)

        updateUI(view)
        
        return view
    }    

    private fun updateUI(view : View) : Unit {
        progressLayout = view.findViewById(R.id.pv_pet_profile_view_all_progress)
        progressMessage = view.findViewById(R.id.progress_message)
        progressMessage.text = "Loading profiles. Please wait..."
        // Starts hidden; the updateLoading call at the end of this method shows it if a search is
        // already running.
        progressLayout.visibility = View.GONE

        recyclerView = view.findViewById(R.id.rv_pet_profile_view_all)

        petProfileAdapter = PetProfileAdapter(petProfiles, this)

        // A span count of 1 gives a single column.
        val layoutManager = GridLayoutManager(context, 1)
        recyclerView.layoutManager = layoutManager
        // Must precede attaching the adapter, because RecyclerView rejects setHasStableIds once
        // the adapter has observers.
        petProfileAdapter.setHasStableIds(true)
        recyclerView.adapter = petProfileAdapter

        noProfilesLayout = view.findViewById(R.id.cl_pet_profile_view_all_empty_state)

        val addButton = view.findViewById<ImageButton>(R.id.btn_pet_profile_view_all_add)

        addButton.setOnClickListener(View.OnClickListener { createProfileClick() })

        val createButton = view.findViewById<Button>(R.id.btn_pet_profile_view_all_empty_state_create)

        createButton.setOnClickListener(View.OnClickListener { createProfileClick() })

        // Set only after every lateinit view above is assigned, just before the first
        // updateLoading.
        isUiInitialized = true

        updateLoading()
    }

    private fun updateLoading() {
        if (!isUiInitialized) {
            return
        }
        val status = ViewFilesLoader.getInstance().status

        // Any status other than Searching counts as finished, so the list is rebuilt from whatever
        // PetProfileData holds now.
        if (status == ViewFilesLoader.ViewerSearcherStatus.Searching) {
            showProgress()
        } else {
            dismissProgress()
            reloadPetProfiles()
        }
    }

    private fun reloadPetProfiles() {

        if (!isUiInitialized) {
            return
        }
        petProfiles.clear()

        // Copies each entry by position using keyAt(i), so list order follows the collection's key
        // positions.
        for (i in 0 until PetProfileData.getInstance().profiles.size()) {
            val petProfile = PetProfileData.getInstance().profiles.get(PetProfileData.getInstance().profiles.keyAt(i))
            petProfiles.add(petProfile)
        }

        petProfileAdapter.notifyDataSetChanged()

        // Based on the source collection: with 0 profiles the empty-state panel is VISIBLE,
        // otherwise GONE.
        noProfilesLayout.visibility = if (PetProfileData.getInstance().profiles.size() > 0) View.GONE else View.VISIBLE
    }

    /**
     * The fragment starts listening before checking status, so a search that starts or ends after
     * this point still reaches the callbacks below.
     */
    override fun didBecomeVisible() {
        super.didBecomeVisible()
        ViewFilesLoader.getInstance().addInterface(this)
        updateLoading()
    }

    override fun didBecomeInvisible() {
        super.didBecomeInvisible()
        ViewFilesLoader.getInstance().removeInterface(this)
    }

    private fun dismissProgress() {
        Log.e(TAG, "dismissProgress")
        progressLayout.visibility = View.GONE
    }

    private fun showProgress() {
        progressLayout.visibility = View.VISIBLE
    }

    private fun createProfileClick() {
        // Safe cast: if the host is not a MainActivity the tap does nothing.
        val activity = activity as? MainActivity

        activity?.addFragment(PetProfileCreateFragment(), "create_pet_profile")
    }

    override fun petProfileSelected(petProfile: PetProfile) {
        // Stored before the detail fragment is pushed so that fragment can read the selection from
        // PetProfileData.
        PetProfileData.getInstance().selectedProfile = petProfile
        if (activity is MainActivity) {
            val petProfileViewSelectedFragment = PetProfileViewSelectedFragment()
            (activity as MainActivity).addFragment(petProfileViewSelectedFragment, "view_selected_profile")
        }
    }

    override fun onPause() {
        super.onPause()
        ViewFilesLoader.getInstance().removeInterface(this)
    }

    override fun onResume() {
        super.onResume()
        ViewFilesLoader.getInstance().addInterface(this)
        updateLoading()
    }

    override fun viewFilesLoadingWasStarted() {
        showProgress()
    }

    override fun viewFilesLoadingWasCompleted() {
        dismissProgress()
        reloadPetProfiles()
    }

    /**
     * A failed load is treated like a completed one: the overlay is hidden and the list shows the
     * profiles already present, or the empty state.
     */
    override fun viewFilesLoadingFailed() {
        dismissProgress()
        reloadPetProfiles()
    }
}
