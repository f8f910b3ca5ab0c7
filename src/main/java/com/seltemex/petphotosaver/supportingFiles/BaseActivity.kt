/*
 * Serves as the shared parent for the app's screens. It owns a non-cancelable progress dialog and
 * a wrong-folder retry dialog, and it runs the USB drive check: storage permission, device
 * presence, product and vendor ID match, backup-type detection, then drive permission. It
 * registers itself for file-system, USB permission and USB connection callbacks in onResume and
 * unregisters in onPause, so only the resumed screen gets them. Those callbacks update the shared
 * drive-permission flag, show or hide progress and forward outcomes to an optional
 * DriveNotificationInterface, while status changes missed during a pause are replayed on resume.
 */
package com.seltemex.petphotosaver.supportingFiles

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem.PKC_FileSystemInterface
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem.PKC_FileSystemStatus
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.onboarding.IntroActivity
import com.seltemex.petphotosaver.onboarding.SocialLoginBaseActivity
import com.seltemex.petphotosaver.utils.Constants
import com.seltemex.petphotosaver.utils.Constants.DefaultSupportedBackupType
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.getTAG
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity
import com.tbruyelle.rxpermissions2.RxPermissions

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.functions.Consumer

/**
 * Subclasses inherit the whole drive flow. IntroActivity and SocialLoginBaseActivity skip the
 * automatic check in onResume, and SocialLoginBaseActivity also skips the retry after a failed
 * read.
 */
open class BaseActivity : AppCompatActivity(), PKC_FileSystemInterface,
    PetPhotoSaver.USBPermissionsInterface, PetPhotoSaver.USBConnectionInterface {

    /**
     * Optional listener told about access granted, denied or disconnect. Every call site checks it
     * for null, so leaving it unset only skips notifications.
     */
    var driveNotificationInterface: DriveNotificationInterface? = null
    /**
     * Created in onCreate and dereferenced with !! in checkDriveAvailabilityAndPermissions, so
     * that method needs onCreate to have run.
     */
    private var rxPermissions: RxPermissions? =
        null


    /**
     * Shown when the picked folder is not the drive's root. Retry reruns the full check, and the
     * other button opens a help page in the browser.
     */
    lateinit var failedPermissionsDialog: CustomAlertDialog

    /**
     * One progress dialog reused for every message. It is non-cancelable, so only
     * dismissProgressDialog closes it.
     */
    private lateinit var dialog: Dialog
    /**
     * Null if the inflated layout lacks the message id; the dialog then shows without text
     * updates.
     */
    private var dialogMessage: TextView? = null
    private lateinit var mPetPhotoSaver: PetPhotoSaver
    /**
     * Snapshot of the shared file-system status taken in onPause. It starts equal to the live
     * status, so a fresh activity replays nothing until the status changes.
     */
    internal var status: PKC_FileSystemStatus =
        PKC_FileSystem.status

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        val configuration = resources.configuration
        // Runs before the progress layout is inflated below.
        adjustFontScale(configuration)
        // The application object must be PetPhotoSaver for this cast to succeed; onResume
        // registers the activity again after returning from another screen.
        mPetPhotoSaver = applicationContext as PetPhotoSaver
        mPetPhotoSaver.setCurrentActivity(this)
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.progress_with_text, null)
        dialogMessage = dialogView?.findViewById(R.id.progressDialogMessage)

        builder.setView(dialogView)
        dialog = builder.create()
        dialog.setCancelable(false)
        // Both buttons dismiss first. checkDriveAvailabilityAndPermissions returns at once while
        // this dialog is showing, so retrying without dismissing would do nothing.
        failedPermissionsDialog = CustomAlertDialog(this).apply {
            setTitle(PetPhotoSaver.getContext().getString(R.string.common_attention))
            setMessage(PetPhotoSaver.getContext().getString(R.string.pkc_drive_permission_wrong_folder))
            setCancelable(false)
            setPositiveButton(PetPhotoSaver.getContext().getString(R.string.common_try_again), object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    failedPermissionsDialog.dismiss()
                    checkDriveAvailabilityAndPermissions()
                }

            })
            setNegativeButton(getString(R.string.help_contact_support), object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    failedPermissionsDialog.dismiss()
                    val browserIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://vendor.example/pages/help")
                        )
                    startActivity(browserIntent)
                }
            })
        }
    }

    /**
     * Caps the font scale at 1.1 when the user has enlarged the system font size.
     */
    private fun adjustFontScale(configuration: Configuration) {
        // Example: a system scale of 1.3 becomes 1.1, and with density 2.0 the scaled density
        // becomes 2.2. Scales at or below 1.1 leave the configuration untouched.
        if (configuration.fontScale > 1.1) {
            configuration.fontScale = 1.1f
            val metrics = resources.displayMetrics
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            metrics.scaledDensity = configuration.fontScale * metrics.density
            baseContext.resources.updateConfiguration(configuration, metrics)
        }
    }

    /**
     * Wraps the context so ViewPump can intercept inflation; it has to happen here, before any
     * view exists.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Updates the text even when the dialog is already visible, so repeated calls only change the
     * message. Any exception from showing is logged and swallowed.
     */
    open fun showProgressDialogWithMessage(message: String) {
        try {
            if (dialogMessage != null) {
                dialogMessage!!.text = message
            }
            if (!dialog.isShowing) {
                dialog.show()
            }
        } catch (ignored: Exception) {
            Log.e(getTAG(this), "Error showing progress dialog $ignored")
        }
    }

    /**
     * Callable whether or not the dialog is visible; any exception is ignored.
     */
    open fun dismissProgressDialog() {
        try {
            dialog.dismiss()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Does nothing while the wrong-folder dialog is up, once drive permission is granted, or when
     * the user is not signed in. Otherwise it asks for storage write permission and, on grant,
     * picks one step: no device hides progress; an unrecognised drive shows the non-drive dialog;
     * an unknown backup type starts detection; a known type asks for or confirms drive permission.
     * Results come back asynchronously through the callbacks below.
     */
    fun checkDriveAvailabilityAndPermissions() {
        if (failedPermissionsDialog.isShowing) return
        if (!PetPhotoSaver.isDrivePermissionGranted && Preferences.isUserSignedIn) {

            // Each branch below either dismisses this or hands off to file-system work whose later
            // callbacks update it.
            showProgressDialogWithMessage("Checking drive. Please wait...")
            try {
                rxPermissions!!
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(object : Consumer<Boolean> {
                        override fun accept(granted: Boolean) {
                            if (granted) {
                                if (!PKC_Drive.getInstance().isDeviceConnected) {
                                    Log.e(getTAG(this@BaseActivity), "No USB drive detected")
                                    dismissProgressDialog()
                                } else {
                                    Log.e(getTAG(this@BaseActivity), "USB was drive detected")
                                    // Passes when the IDs match or when
                                    // Preferences.iAllUsbPurchased is set, so that purchase lets
                                    // any drive through.
                                    if (!(isValidPKDrive() || Preferences.iAllUsbPurchased)) {
                                        Log.e(getTAG(this@BaseActivity), "USB Drive is not valid PK drive")
                                        dismissProgressDialog()
                                        displayNonPKDriveDialog(this@BaseActivity)
                                        return
                                    }
                                    Log.e(getTAG(this@BaseActivity), "USB Drive is valid PK drive")

                                    // didFinishDetectingUSBType re-enters this method, so the
                                    // permission branch is reached on a later pass.
                                    if (Preferences.getDefaultSupportedBackupType() === DefaultSupportedBackupType.PKUNKNOWN) {
                                        Log.e(getTAG(this@BaseActivity), "Detecting OTG-SAF")
                                        PKC_FileSystem.checkUsbType()
                                    } else {
                                        Log.e(getTAG(this@BaseActivity), "Checking USB drive permissions")
                                        if (!PKC_FileSystem.getInstance().hasDrivePermissions(this@BaseActivity)) {
                                            Log.e(getTAG(this@BaseActivity), "App does not have USB permission")
                                            PKC_FileSystem.getInstance().requestPermissions(this@BaseActivity)
                                        } else {
                                            Log.e(getTAG(this@BaseActivity), "App has USB permission")
                                            PKC_FileSystem.getInstance().permissionsGranted()
                                        }
                                    }
                                }
                            }else{
                                // Storage permission refused: only progress is hidden, and the
                                // next onResume asks again.
                                dismissProgressDialog()
                            }
                        }
                    })
            } catch (e: Exception) {
            }
        }
    } //checkDriveAvailabilityAndPermissions

    /**
     * Both ID lists must contain the connected drive's value. A matching product ID with an
     * unknown vendor ID fails.
     */
    private fun isValidPKDrive(): Boolean {
        val pidMatches = Constants.VALID_PID.toList().contains(PKC_Drive.getInstance().productId)
        val vidMatches = Constants.VALID_VID.toList().contains(PKC_Drive.getInstance().vendorId)
        return pidMatches && vidMatches
    }

    /**
     * True when the picked tree's name contains the USB device's name, or contains the mount path
     * when that path is non-empty. && binds tighter than ||, so the path test only applies to a
     * non-empty path. Any exception, including a null name hit by !!, yields false, which the
     * caller treats as a wrong folder.
     */
    private fun driveHasRootPermissions(usbDriveUri: Uri): Boolean {
        try {
            val pickedDir = DocumentFile.fromTreeUri(PetPhotoSaver.getContext(), usbDriveUri)!!
            Log.e(getTAG(this), "documentFileRoot name: " + pickedDir.name)
            Log.e(getTAG(this), "usbDrive name: " + PKC_Drive.getInstance().usbDrive!!.name)
            Log.e(getTAG(this), "PKC_Drive.getInstance() mountPath: " + PKC_Drive.getInstance().mountPath)

            return pickedDir.name!!.contains(
                PKC_Drive.getInstance().usbDrive!!.name!!) || !PKC_Drive.getInstance().mountPath.isEmpty() &&
                    pickedDir.name!!.contains(PKC_Drive.getInstance().mountPath)
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Takes any Activity, so callers outside this class can show it. It is cancelable, and the buy
     * button opens WebViewActivity with the deals page passed in EXTRA_URL.
     */
    fun displayNonPKDriveDialog(activity: Activity) {
        val dialog = CustomAlertDialog(activity).apply {
            setTitle(activity.getString(R.string.common_attention))
            setMessage(activity.getString(R.string.pkc_drive_non_pps_drive))
            setCancelable(true)
            setNegativeButton(activity.getString(R.string.common_dismiss), null)
            setPositiveButton(activity.getString(R.string.pkc_buy_drive_button), object: View.OnClickListener{
                override fun onClick(v: View?) {
                    dismiss()
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("EXTRA_URL", "https://vendor.example/pages/deals-and-promotions")
                    activity.startActivity(intent)
                }
            })
        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The superclass hands the results of what fragments started to them. Only results for
        // request code 42 are handled here. Every other request code returns immediately.
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode != 42) return
        // Read before anything changes, so a cancelled pick can write the old value back.
        val persistableUri = Preferences.persistableUri
        var savedTreeUri: Uri? = null
        if (persistableUri != null) savedTreeUri =
            Uri.parse(persistableUri)
        if (resultCode == Activity.RESULT_OK) {
            Log.e(getTAG(this), "User granted mounted drive access")
            val treeUri: Uri? = intent!!.data
            if (treeUri != null) {
                // Only a tree recognised as the drive's root is stored; otherwise the stored URI
                // stays as it was.
                if (driveHasRootPermissions(treeUri)) {

                    Preferences.setPersistableUri(treeUri.toString())
                    // Keeps only the read and write grant bits the picker returned, since
                    // takePersistableUriPermission accepts only flags that were actually granted.
                    val takeFlags: Int = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    contentResolver.takePersistableUriPermission(treeUri, takeFlags)

                    // Runs after the URI is stored and its permission taken, so the directory
                    // setup sees the new mounted-drive type and rebuilds on the picked tree.
                    Preferences.setDefaultSupportedBackupType(DefaultSupportedBackupType.PKMOUNTEDDRIVE)
                    PKC_FileSystem.getInstance().permissionsGranted()

                } else {
                    Log.e(getTAG(this), "User granted mounted drive access to wrong folder")
                    // Clears the file-system layer's dialogs before the retry dialog appears.
                    PKC_FileSystem.getInstance().clearDialogs()
                    failedPermissionsDialog.show()
                }
            }
        } else {
            // On cancel the previous URI is written back unchanged, so the earlier choice stays in
            // effect.
            if (savedTreeUri != null) {
                Preferences.setPersistableUri(savedTreeUri.toString())

            }

        }
    }

    override fun didStartDetectingUSBType() {
        Log.e(getTAG(this), "Detecting USB backup type (SAF or OTG)")
        showProgressDialogWithMessage(getString(R.string.pkc_setting_up))
    }

    /**
     * Re-enters the check so the permission step can run with the detected type.
     */
    override fun didFinishDetectingUSBType() {
        Log.e(getTAG(this), "Done detecting USB backup type (SAF or OTG)")
        checkDriveAvailabilityAndPermissions()
    }

    /**
     * Hides progress and reports a denial to the listener; no retry is scheduled here.
     */
    override fun didCancelDetectingUSBType() {
        Log.e(getTAG(this), "Canceled detecting USB backup type (SAF or OTG)")
        dismissProgressDialog()
        if (driveNotificationInterface != null) {
            driveNotificationInterface!!.driveAccessDenied("Canceled detecting USB backup type")
        }
    }

    override fun usbDidStartReading() {
        Log.e(getTAG(this), "usbDidStartReading")
        showProgressDialogWithMessage("Loading. Please wait...")
    }

    /**
     * Setting the shared flag makes later checkDriveAvailabilityAndPermissions calls do nothing
     * until a failure, denial or disconnect clears it.
     */
    override fun usbDidFinishReading() {
        PetPhotoSaver.isDrivePermissionGranted = true
        Log.e(getTAG(this), "usbDidFinishReading")
        dismissProgressDialog()
        if (driveNotificationInterface != null) {
            driveNotificationInterface!!.driveAccessGranted()
        }
    }

    override fun usbDidFailReading() {
        PetPhotoSaver.isDrivePermissionGranted = false
        Log.e(getTAG(this), "usbDidFailReading")
        if (driveNotificationInterface != null) {
            driveNotificationInterface!!.driveAccessDenied("USB read failed")
        }
        Log.e(getTAG(this), "check permission on usbDidFailReading")
        // Retries the whole check unless mount-time checks are pending or this is a social-login
        // screen; in those cases it only hides progress.
        if (!PetPhotoSaver.shouldCheckPermissionsOnMount && this !is SocialLoginBaseActivity)
            checkDriveAvailabilityAndPermissions()
        else dismissProgressDialog()
    }

    override fun usbPermissionWasGranted() {
        // Marks access granted, then hands off to permissionsGranted, the same step the check uses
        // when permission is already held.
        PetPhotoSaver.isDrivePermissionGranted = true
        Log.e(getTAG(this), "usbPermissionWasGranted")
        Toast.makeText(this, "USB permission granted", Toast.LENGTH_LONG).show()
        PKC_FileSystem.getInstance().permissionsGranted()
    }

    override fun usbPermissionWasDenied() {
        PetPhotoSaver.isDrivePermissionGranted = false
        Log.e(getTAG(this), "usbPermissionWasDenied")
        dismissProgressDialog()
        Toast.makeText(this, "USB permission denied", Toast.LENGTH_LONG).show()
        if (driveNotificationInterface != null) {
            driveNotificationInterface!!.driveAccessDenied("USB permission denied")
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen for all three callback kinds; onPause clears them, so only a
        // resumed screen receives callbacks.
        mPetPhotoSaver.setCurrentActivity(this)
        PKC_FileSystem.setDetectingUSBTypeInterface(this)
        PetPhotoSaver.setUSBPermissionsInterface(this)
        PetPhotoSaver.setUSBConnectionInterface(this)
        // Intro and social-login screens skip the check and only hide progress, as does any screen
        // while OTG permission is being requested.
        if (this !is IntroActivity && this !is SocialLoginBaseActivity &&
            !PetPhotoSaver.isRequestingOTGPermissions
        ) checkDriveAvailabilityAndPermissions() else dismissProgressDialog()
        // Replays the callback matching a status that changed while paused. Example: paused during
        // READING and resumed after READING_SUCCEED, usbDidFinishReading runs, sets the flag and
        // notifies the listener.
        if (PKC_FileSystem.status !== status && PKC_FileSystem.status != null) {
            when (PKC_FileSystem.status) {
                PKC_FileSystemStatus.READING -> usbDidStartReading()
                PKC_FileSystemStatus.READING_SUCCEED -> usbDidFinishReading()
                PKC_FileSystemStatus.READING_FAILED -> usbDidFailReading()
                PKC_FileSystemStatus.DETECTING -> didStartDetectingUSBType()
                PKC_FileSystemStatus.DETECTING_CANCELED -> didCancelDetectingUSBType()
                PKC_FileSystemStatus.DETECTING_FINISHED -> didFinishDetectingUSBType()
                else -> {}
            }
        }
    }

    override fun onPause() {
        super.onPause()
        clearInterfaces()
        // Saved after unregistering, so onResume can tell which change happened while no screen
        // was listening.
        status = PKC_FileSystem.status
    }

    /**
     * Open so subclasses can clear more listeners; an override should call super so these three
     * are still cleared.
     */
    internal open fun clearInterfaces() {
        PKC_FileSystem.setDetectingUSBTypeInterface(null)
        PetPhotoSaver.setUSBPermissionsInterface(null)
        PetPhotoSaver.setUSBConnectionInterface(null)
    }

    override fun usbWasDisconnected() {
        Log.e(getTAG(this), "usbWasDisconnected")
        dismissProgressDialog()
        // Clearing the flag lets the next connection run the full check again; the wrong-folder
        // dialog is also closed if it is open.
        PetPhotoSaver.isDrivePermissionGranted = false
        if (driveNotificationInterface != null) driveNotificationInterface!!.driveDisconnected()
        if (failedPermissionsDialog.isShowing) {
            failedPermissionsDialog.dismiss()
        }
    }


    override fun usbWasConnected() {
        Log.e(getTAG(this), "usbWasConnected")
        // Cached listing and viewer data are reset before any check runs for the new drive.
        ViewFilesLoader.getInstance().reset()
        ViewerData.getInstance().reset()
        // For non-mounted types the full check runs. For a mounted drive, only signed-in users see
        // progress, and the rest is left to later callbacks.
        if (Preferences.getDefaultSupportedBackupType() != DefaultSupportedBackupType.PKMOUNTEDDRIVE) {
            Log.e(getTAG(this), "OTG drive connected")
            checkDriveAvailabilityAndPermissions()
        } else if (Preferences.isUserSignedIn) {
            showProgressDialogWithMessage("Checking drive. Please wait...")
        }
    }

    fun showSimpleAlert(title: String, message: String) {
        // Cancelable alert with one dismiss button that has no extra action.
        val dialog = CustomAlertDialog(this).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(getString(R.string.common_dismiss), null)
        }
        dialog.show()
    }

    // Hides the soft keyboard if a view currently has focus.
    fun hideKeyboardIfNeeded() {
        val view = this.currentFocus
        view?.let { v ->
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 passes no hide options.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Implemented by whoever sets driveNotificationInterface; each denial carries a short reason
     * text.
     */
    interface DriveNotificationInterface {
        fun driveAccessDenied(message: String)
        fun driveAccessGranted()
        fun driveDisconnected()
    }
}
