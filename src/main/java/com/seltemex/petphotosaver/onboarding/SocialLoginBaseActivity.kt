/*
 * Base for sign-in screens that puts a drive fragment over the whole window once the user is in.
 * The fragment and its tag both depend on whether PKC_Drive reports a connected device:
 * NoDriveFragment when it does not, DriveConnectedFragment when it does.
 */
package com.seltemex.petphotosaver.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.main.DriveConnectedFragment
import com.seltemex.petphotosaver.main.NoDriveFragment
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.utils.getTAG

open class SocialLoginBaseActivity: BaseActivity() {

    private fun getFragmentId() : String {
        if (!PKC_Drive.getInstance().isDeviceConnected()) {
            return "noDriveFragment"
        }
        else {
            return "driveConnectedFragment"
        }
    }

    fun getFragment() : Fragment {
        if (!PKC_Drive.getInstance().isDeviceConnected()) {
            return NoDriveFragment.newInstance(true)
        }
        else {
            return DriveConnectedFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only logs the callback; the result passes on unchanged to BaseActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(getTAG(this@SocialLoginBaseActivity), "On activity result")
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun updateFragment() {
        hideKeyboardIfNeeded()

        val manager = supportFragmentManager

        // A fragment already registered under the tag is reused, otherwise a new one is built, so
        // repeated calls in the same drive state don't create duplicates.
        var fragment = manager.findFragmentByTag(getFragmentId())
        if (fragment == null) {
            fragment = getFragment()
        }

        val transaction = manager.beginTransaction()
        // android.R.id.content is the window's root content, so the fragment covers the activity's
        // own layout, and the back stack entry lets Back return to it.
        transaction.replace(android.R.id.content, fragment, getFragmentId())

        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun addFragment(fragment: BaseFragment?, tag : String) {
        hideKeyboardIfNeeded()
        val manager = supportFragmentManager

        if (fragment != null) {
            val transaction = manager.beginTransaction()
            // Adds on top without removing what is shown; a null fragment is ignored.
            transaction.add(android.R.id.content, fragment, tag)

            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}
