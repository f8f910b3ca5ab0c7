/*
 * Connects the app's file-system layer to a USB drive through Android's Storage Access Framework,
 * using the tree URI saved in Preferences. When that tree is not writable, requestPermissions
 * leads the user through three dialogs in a fixed order, and the last one opens the system folder
 * picker. Cancelling any dialog reports usbDidFailReading instead. After a grant,
 * permissionsGranted sets needsSetupDirectories so that setupDirectoriesTask rebuilds
 * rootDirectory, the folder layout and the record files. The space queries then read from
 * rootDirectory's URI.
 */
package com.seltemex.petphotosaver.infrastructure.drive

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.documentfile.provider.DocumentFile

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences

import java.io.FileNotFoundException
import java.io.IOException

class PKC_SAF_FileSystem : PKC_FileSystem() {
    companion object {
        const val TAG = "PKC_SAF_FileSystem"
    }

    /**
     * The dialogs are held in fields so that each display method can refuse to stack a second
     * copy, and so that clearDialogs can dismiss whichever one is open.
     */
    private var permissionDialogFirst: CustomAlertDialog? = null
    private var permissionDialogSecond: AlertDialog? = null
    private var permissionDialogThird: AlertDialog? = null

    /**
     * Keeps its initial value until setupDirectoriesTask copies the drive's name, so getVolumeName
     * returns that initial value before set-up.
     */
    private var volumeName = ""

    init {
        // Forces the first setupDirectoriesTask run to build the tree; the needsSetupDirectories
        // check there would otherwise skip it. The set-up itself waits for the drive check
        // (permissionsGranted) or the folder pick, so it never runs before a tree is granted.
        needsSetupDirectories = true
    }

    /**
     * Returns true only when the saved tree URI resolves to a DocumentFile that can be written. A
     * null DocumentFile, a read-only tree or any exception thrown while resolving the URI all give
     * false.
     */
    override fun hasDrivePermissions(activity: Activity): Boolean {
        Log.e(TAG, "Checking USB drive permission")

        // Make sure that we can actually access files on the drive
        try {
            // if this succeeds, then we have permissions
            val file = DocumentFile.fromTreeUri(activity, Uri.parse(Preferences.persistableUri))
            if (file != null && file.canWrite()) {
                return true
            }
            Log.e(TAG, "App does not have permissions to access the drive")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "App does not have permissions to access the drive")
            return false
        }
    }

    override fun requestPermissions(activity: Activity) {
        Log.e(TAG, "Requesting SAF permission")
        displayFirstPermissionsDialog(activity)
    }

    /**
     * First step of the chain. A dialog that is already showing blocks a duplicate. OK dismisses
     * this dialog and moves to the second. Because the dialog is cancelable, back or an outside
     * tap reports usbDidFailReading.
     */
    private fun displayFirstPermissionsDialog(activity: Activity) {
        if (permissionDialogFirst?.isShowing == true) {
            return
        }
        val alert = CustomAlertDialog(activity)
        permissionDialogFirst = alert

        alert.setTitle(PetPhotoSaver.getContext().getString(R.string.common_attention))
        alert.setMessage(PetPhotoSaver.getContext().getString(R.string.pkc_drive_permission_1))
        alert.setCancelable(true)
        alert.setPositiveButton(PetPhotoSaver.getContext().getString(R.string.common_ok),
            View.OnClickListener {
                // The field was assigned before show(), so it is set by the time the button can be
                // pressed.
                permissionDialogFirst!!.dismiss()
                displaySecondPermissionsDialog(activity)
            }
        )
        alert.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                pkc_fileSystemInterface.usbDidFailReading()
            }
        })

        alert.show()
    }

    /**
     * Second step: shows an image with the message. Next opens the third dialog. The field holds
     * the dialog returned by show() so the isShowing guard and clearDialogs can reach it.
     */
    private fun displaySecondPermissionsDialog(activity: Activity) {
        if (permissionDialogSecond?.isShowing == true) {
            return
        }
        val alert = AlertDialog.Builder(activity)
        val layout = LayoutInflater.from(activity).inflate(R.layout.image_dialog, null)
        val imageView: ImageView = layout.findViewById(R.id.dialog_imageview)
        imageView.setImageResource(R.drawable.drive_permission_1)
        alert.setView(layout)
        alert.setMessage(R.string.pkc_drive_permission_2)
        alert.setPositiveButton(R.string.common_next, DialogInterface.OnClickListener { dialog, id ->
            displayThirdPermissionsDialog(activity)
        })
        alert.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                pkc_fileSystemInterface.usbDidFailReading()
            }
        })
        permissionDialogSecond = alert.show()
    }

    /**
     * Last step. Next launches ACTION_OPEN_DOCUMENT_TREE through the activity with request code
     * 42, so the chosen tree comes back to that activity's result handling. Cancelling here also
     * reports usbDidFailReading.
     */
    private fun displayThirdPermissionsDialog(activity: Activity) {
        if (permissionDialogThird?.isShowing == true) {
            return
        }
        val alert = AlertDialog.Builder(activity)
        val layout = LayoutInflater.from(activity).inflate(R.layout.image_dialog, null)
        val imageView: ImageView = layout.findViewById(R.id.dialog_imageview)
        imageView.setImageResource(R.drawable.drive_permission_2)
        alert.setView(layout)
        alert.setMessage(R.string.pkc_drive_permission_3)
        alert.setPositiveButton(R.string.common_next, DialogInterface.OnClickListener { dialog, id ->
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            activity.startActivityForResult(intent, 42)
        })
        alert.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                pkc_fileSystemInterface.usbDidFailReading()
            }
        })
        permissionDialogThird = alert.show()
    }

    /**
     * Setting the flag again makes the next set-up rebuild the tree for the newly granted URI,
     * even after an earlier set-up has cleared the flag.
     */
    override fun permissionsGranted() {
        Log.e(TAG, "SAF Permissions granted")
        needsSetupDirectories = true
        setupDirectories()
    }

    /**
     * Free bytes come from fstatvfs on a descriptor opened for the root URI. For example, f_bavail
     * = 1000 blocks times f_bsize = 4096 gives 4,096,000. The listed exceptions are only logged,
     * and the method then tries StatFs.
     */
    override fun getFreeSpace(): Long {
        var pfd: ParcelFileDescriptor? = null
        try {
            pfd = PetPhotoSaver.getContext().contentResolver.openFileDescriptor(Uri.parse(rootDirectory.filePath), "r")
            assert(pfd != null)
            val stats = Os.fstatvfs(pfd!!.fileDescriptor)
            return stats.f_bavail * stats.f_bsize
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: ErrnoException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Fallback: StatFs on the root's path string. If that also fails, 0 is returned, so
        // callers cannot tell "unknown" apart from a full drive.
        try {
            val stats = StatFs(rootDirectory.filePath)
            return stats.availableBlocksLong * stats.blockSizeLong
        } catch (e: NullPointerException) {
            Log.e(TAG, "Could not get free space on flash drive")
            Log.e(TAG, e.toString())
            return 0
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Could not get free space on flash drive")
            Log.e(TAG, e.toString())
            return 0
        } finally {
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Works the same way as getFreeSpace but multiplies the total block count f_blocks by the
     * block size. Every exception type leads on to the StatFs fallback, and from there to 0L.
     */
    override fun getTotalSpace(): Long {
        var pfd: ParcelFileDescriptor? = null
        try {
            pfd = PetPhotoSaver.getContext().contentResolver.openFileDescriptor(Uri.parse(rootDirectory.filePath), "r")
            assert(pfd != null)
            val stats = Os.fstatvfs(pfd!!.fileDescriptor)
            return stats.f_blocks * stats.f_bsize
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        try {
            val stats = StatFs(rootDirectory.filePath)
            return stats.blockCountLong * stats.blockSizeLong
        } catch (e: Exception) {
            Log.e(TAG, "Could not get total space on flash drive")
            Log.e(TAG, e.toString())
            return 0L
        } finally {
            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getVolumeName(): String {
        return volumeName
    }

    /**
     * Runs the parent's clean-up first, then dismisses only the dialogs that are still showing.
     * The references are kept, and a later display call creates fresh dialogs anyway.
     */
    override fun clearDialogs() {
        super.clearDialogs()

        permissionDialogFirst?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        permissionDialogSecond?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        permissionDialogThird?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Returns false and leaves the flag set when no usable tree URI is stored, so the next call
     * tries again. Returns true once the layout exists.
     */
    override fun setupDirectoriesTask(): Boolean {
        try {
            val rootUri = Uri.parse(Preferences.persistableUri) ?: run {
                needsSetupDirectories = true
                return false
            }

            // A stored but blank URI string is treated as no grant.
            if (rootUri.toString().isEmpty()) {
                needsSetupDirectories = true
                return false
            }

            // The tree is built while set-up is needed (first run, new grant); other calls return
            // true without touching the drive.
            if (needsSetupDirectories) {
                // A null DocumentFile throws here. The exception is caught below, so the method
                // returns false with the flag still set.
                val rootFile = DocumentFile.fromTreeUri(PetPhotoSaver.getContext(), rootUri)!!
                rootDirectory =
                    PKC_USBAsset(rootFile.uri, rootFile.name, rootFile.isDirectory, 0, rootFile.lastModified(), null)
                backupsDirectory = rootDirectory.createDirectory("Backups")
                // The name comes from the PKC_Drive singleton's usbDrive. If that drive is null,
                // set-up stops at this point. rootDirectory and backupsDirectory keep their new
                // values, but the flag stays true, so the next call redoes the whole layout.
                volumeName = PKC_Drive.getInstance().usbDrive!!.name

                // Each null directory result aborts set-up through the catch below, before any
                // record file is created.
                val ppsRoot = rootDirectory.createDirectory("Pet Photo Saver")!!
                val ppsDataDirectory = ppsRoot.createDirectory("Data")!!
                // The four record files all live in Pet Photo Saver/Data on the drive, and each is
                // held in its own field for use elsewhere.
                backupRecords = ppsDataDirectory.createFile("PPS.DID")
                driveRecords = ppsDataDirectory.createFile("PPS.DAT")
                resetRecords = ppsDataDirectory.createFile("PPS.RST")
                petProfileRecords = ppsDataDirectory.createFile("PPS_PROFILES.JSON")

                // Cleared only after every folder and file step has succeeded, so that later calls
                // skip the drive work.
                needsSetupDirectories = false
            }
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Set up common directories failed")
            Log.e(TAG, e.toString())
            needsSetupDirectories = true
            return false
        }
    }
}
