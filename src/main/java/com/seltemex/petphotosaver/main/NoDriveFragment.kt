/*
 * Shows a screen in place of drive content when no drive is connected. It offers a purchase page
 * stacked on top and, when the argument flag is set, a "later" button that restarts MainActivity.
 * The purchase page works inside either MainActivity or SocialLoginBaseActivity, since each one
 * has an addFragment.
 */
package com.seltemex.petphotosaver.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.onboarding.SocialLoginBaseActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.web.WebFragment

class NoDriveFragment : DriveConnectionBaseFragment(), PetPhotoSaver.USBConnectionInterface {

    /**
     * Missing arguments or a missing key both give false.
     */
    private val showCloseButtons: Boolean get() = arguments?.getBoolean("showCloseButtons") ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_no_drive, container, false)

        initUI(rootView)

        return rootView
    }

    /**
     * Connection changes are handled by the host; MainActivity replaces this fragment through
     * reloadNavigation.
     */
    override fun usbWasConnected() {

    }

    override fun usbWasDisconnected() {

    }

    fun initUI(view: View) {
        // The page is stacked through the host's addFragment; under any other activity, a click
        // does nothing.
        view.findViewById<Button>(R.id.btn_no_drive_purchase).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val purchaseDrive = WebFragment.newInstance("https://store.example/pages/deals-and-promotions", true, "Purchase Drive")

                if (activity is MainActivity)
                    (activity as MainActivity)
                            .addFragment(purchaseDrive, "additionalDrive")
                else if (activity is SocialLoginBaseActivity)
                    (activity as SocialLoginBaseActivity)
                            .addFragment(purchaseDrive, "additionalDrive")
            }
        })

        view.findViewById<Button>(R.id.btn_no_drive_later).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // NEW_TASK together with CLEAR_TASK discards the current task and starts a fresh
                // MainActivity with no extras, which opens the home tab.
                // overridePendingTransition(0, 0) removes the animation.
                val intent = Intent(activity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity!!.startActivity(intent)
                activity!!.overridePendingTransition(0, 0)
            }
        })

        // INVISIBLE keeps the button's layout space; only the "later" button depends on the flag.
        view.findViewById<Button>(R.id.btn_no_drive_later).visibility = if (showCloseButtons) View.VISIBLE else View.INVISIBLE
    }

    companion object {

        /**
         * The flag is kept in the arguments, so a fragment recreated by the system through the
         * no-argument constructor keeps it.
         */
        fun newInstance(showCloseButtons: Boolean): NoDriveFragment {
            val noDriveFragment = NoDriveFragment()
            noDriveFragment.arguments = Bundle().apply { putBoolean("showCloseButtons", showCloseButtons) }
            return noDriveFragment
        }
    }
}
