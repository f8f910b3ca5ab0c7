/*
 * Shows the gifts screen, whose single button starts gift creation. If PKC_Drive reports no
 * connected device, it shows an error alert. Otherwise it turns on photo-selecting mode through
 * setUserSelectingPhotos and then switches MainActivity's bottom navigation to the photos tab, so
 * the mode is already set when the tab changes.
 */
package com.seltemex.petphotosaver.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.supportingFiles.BaseFragment

class GiftsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gifts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI runs here and not in onCreateView because it uses requireView, which throws until
        // the view has been created.
        initUI()
    }

    fun initUI() {
        requireView().findViewById<Button>(R.id.buttonCreateCustomGifts).setOnClickListener {
            when (PKC_Drive.getInstance().isDeviceConnected) {
                false -> showSimpleAlert("Error", "No drive connected. Connect your Pet Photo Saver drive to start creating gifts.")
                // The cast assumes the host is MainActivity; any other host makes it throw
                // ClassCastException.
                true -> {
                    // go to photo tab
                    setUserSelectingPhotos(true)
                    (activity as MainActivity).findViewById<BottomNavigationView>(R.id.btm_nvgtn_main)
                        .setSelectedItemId(R.id.navigation_photos)
                }
            }            
        }
    }
}
