/*
 * Shows the settings screen, where each row opens a sub-screen, a dialog or an action when tapped.
 * Account, backup options, instructions, help and the web page are pushed onto the hosting
 * MainActivity by tag. Reset and logout first ask for confirmation through a CustomAlertDialog. A
 * confirmed reset runs ResetTask, which reports back through the ResetInterface callbacks to show
 * progress, clear the cached file viewer data and restart its search. Logout sends a best-effort
 * server request, clears the local sign-in and restarts at IntroActivity.
 */
package com.seltemex.petphotosaver.main.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.LogoutUserRequest
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.onboarding.IntroActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.tasks.ResetTask
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebFragment

import io.reactivex.schedulers.Schedulers

import java.util.Calendar

class SettingsFragment : DriveConnectionBaseFragment(), ResetTask.ResetInterface {

    /**
     * Marks a reset that is waiting on a drive access result; it is cleared on both grant and
     * denial, so one pending reset starts at most once.
     */
    private var isResettingDrive = false

    //Lifecycle___________________________________________________________________________________

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is created without attaching it, and the parent attaches it later.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        initUI(view)

        return view
    }


    //UI__________________________________________________________________________________________

    fun initUI(view: View){
        // Each settings row has a label and an arrow view, and both are wired to the same handler
        // so that tapping either one does the same thing.
        view.findViewById<View>(R.id.btn_settings_account_arrow).setOnClickListener {
            myAccountWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_account).setOnClickListener {
            myAccountWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_backup_options_arrow).setOnClickListener {
            backupOptionsWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_backup_options).setOnClickListener {
            backupOptionsWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_additional_drive_arrow).setOnClickListener {
            additionalDriveWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_additional_drive).setOnClickListener {
            additionalDriveWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_instructions_arrow).setOnClickListener {
            instructionsWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_instructions).setOnClickListener {
            instructionsWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_version_arrow).setOnClickListener {
            versionWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_version).setOnClickListener {
            versionWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_help_arrow).setOnClickListener {
            helpWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_help).setOnClickListener {
            helpWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_reset).setOnClickListener {
            resetWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_logout_arrow).setOnClickListener {
            logoutWasClicked()
        }
        view.findViewById<View>(R.id.btn_settings_logout).setOnClickListener {
            logoutWasClicked()
        }
        view.findViewById<TextView>(R.id.app_bar_title).text = "Settings"
    }

    private fun myAccountWasClicked() {
        // Navigation happens only when the host is MainActivity; under any other host the tap is
        // ignored.
        if (activity is MainActivity) {
            val fragment = AccountFragment.newInstance()
            (activity as MainActivity).addFragment(fragment, "account")
        }
    }

    private fun backupOptionsWasClicked() {
        if (activity is MainActivity) {
            val fragment = BackupOptionsFragment.newInstance()
            (activity as MainActivity).addFragment(fragment, "backup_options")
        }
    }

    private fun additionalDriveWasClicked() {
        if (activity is MainActivity) {
            // Fixed web page, opened inside the app's own WebFragment rather than an external
            // browser.
            val url = "https://shop.example/pages/deals-and-promotions"
            val fragment = WebFragment.newInstance(url, true, "Settings")
            (activity as MainActivity).addFragment(fragment, "additionalDrive")
        }
    }

    private fun instructionsWasClicked() {
        if (activity is MainActivity) {
            val fragment = InstructionsFragment()
            (activity as MainActivity).addFragment(fragment, "instructions")
        }
    }

    private fun versionWasClicked() {
        try {
            val manager = activity!!.packageManager
            val info = manager.getPackageInfo(activity!!.packageName, 0)
            val version = info.versionName
            // Formats the installed versionName and the drive's device backup type into the
            // version string resource.
            val message = String.format(
                    getString(R.string.home_version),
                    version, PKC_Drive.getInstance().deviceBackupType)
            val copyright = String.format(
                    getString(R.string.home_copyright),
                    Calendar.getInstance().get(Calendar.YEAR))

            showSimpleAlert(message, copyright)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun helpWasClicked() {
        // Uses a safe cast with an early return, which has the same effect as the is-checks in the
        // other handlers.
        val mainActivity = (activity as? MainActivity) ?: return
        mainActivity.addFragment(HelpFragment(), "help_fragment")
    }

    private fun resetWasClicked() {
        // Returns early when the fragment is detached, because the dialog needs a Context.
        if (context == null) {
            return
        }

        val dialog = CustomAlertDialog(context!!)
        dialog.setTitle(getString(R.string.common_attention))
        dialog.setMessage(getString(R.string.options_reset_confirm))
        dialog.setCancelable(true)
        dialog.setNegativeButton(getString(R.string.common_cancel), null)
        dialog.setPositiveButton(getString(R.string.common_ok), View.OnClickListener {
            dialog.dismiss()

            // Drive permission is checked when OK is pressed, not when the dialog opens, so it
            // reflects the state at confirmation time.
            if (PetPhotoSaver.isDrivePermissionGranted) {
                ResetTask(this@SettingsFragment).execute()
            } else {
                Toast.makeText(context, "No drive detected.", Toast.LENGTH_SHORT).show()
            }
        })
        dialog.show()
    }

    private fun logoutWasClicked() {
        if (context == null) {
            return
        }

        val dialog = CustomAlertDialog(context!!)
        dialog.setTitle(getString(R.string.common_attention))
        dialog.setMessage(getString(R.string.options_sign_out_confirm))
        dialog.setCancelable(true)
        dialog.setNegativeButton(getString(R.string.common_cancel), null)

        dialog.setPositiveButton(getString(R.string.common_ok), View.OnClickListener {
            dialog.dismiss()
            // The request object is built before signOutUser runs below, so it still carries the
            // current player id and token. The call is not awaited, and a failure is only logged.
            ApiService.create().logoutUser(
                LogoutUserRequest(Preferences.osPlayerId, Preferences.userToken)
            ).subscribeOn(Schedulers.computation())
                .subscribe({ }, { e -> Log.e("Logout", "Logout request failed: $e") })
            // Local sign-out happens right away, whatever the network result.
            Preferences.signOutUser()
            val intent = Intent(activity, IntroActivity::class.java)
            // Clearing the task means Back cannot return to the signed-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            // Zero animations make the switch to IntroActivity happen without a visible
            // transition.
            activity!!.overridePendingTransition(0, 0)
        })

        dialog.show()
    }


    //Reset Task__________________________________________________________________________________

    override fun driveAccessGranted() {
        super.driveAccessGranted()

        if (isResettingDrive) {
            isResettingDrive = false
            // Runs the reset that was deferred until drive access came back.
            ResetTask(this).execute()
        }
    }

    override fun driveAccessDenied(message: String) {
        super.driveAccessDenied(message)

        isResettingDrive = false
        // Shows the denial reason passed in by the base class.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun resetStarted() {
        showProgressWithMessage("Resetting drive. Please wait.")
    }

    override fun resetComplete(success: Boolean) {
        hideProgress()
        // The cached viewer data is cleared and the file search restarted before the context
        // check, so the caches refresh even when the fragment is detached.
        ViewerData.instance.reset()
        ViewFilesLoader.instance.reset()
        ViewFilesLoader.instance.startSearching()

        if (context == null) {
            return
        }

        val title = getString(R.string.common_attention)
        var message = getString(R.string.options_reset_success)

        // For example, success=false replaces the success text with options_reset_failed, under
        // the same attention title.
        if (!success) {
            message = getString(R.string.options_reset_failed)
        }

        showSimpleAlert(title, message)
    }
}
