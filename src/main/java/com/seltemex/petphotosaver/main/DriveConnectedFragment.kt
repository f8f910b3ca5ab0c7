/*
 * Shows a screen that offers to start a backup now or later. Pressing start sets a pending flag.
 * If drive permission is missing, it asks the hosting BaseActivity to check the drive and request
 * permission, and the inherited granted and denied callbacks then either open
 * BackupSearcherActivity or drop the pending request. Choosing later restarts MainActivity as a
 * fresh task.
 */
package com.seltemex.petphotosaver.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver

class DriveConnectedFragment : DriveConnectionBaseFragment() {

    /**
     * Pending-backup flag. It is set only by the start button and consumed by startBackup, so a
     * grant callback opens the backup screen only when the user actually asked for one.
     */
    private var startBackup = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_drive_connected, container, false)

        initUI(view)

        return view
    }

    fun initUI(view: View) {
        view.findViewById<Button>(R.id.btn_drive_connected_start_backup).setOnClickListener {
            startBackup = true

            if (!PetPhotoSaver.isDrivePermissionGranted) {
                // If the permission check throws, the exception is swallowed and the flag stays
                // set, so a later grant would still start the backup.
                try {
                    (activity as? BaseActivity)?.checkDriveAvailabilityAndPermissions()
                } catch (e: Exception) {
                    // Whoops. Something is not working.
                }
            }
            else {
                startBackup()
            }
        }

        view.findViewById<Button>(R.id.btn_drive_connected_later).setOnClickListener {
            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK discards the current back stack, leaving
            // MainActivity as the only activity; the zero transitions below suppress the
            // animation.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(intent)
            activity?.overridePendingTransition(0, 0)
        }
    }

    override fun driveAccessGranted() {
        super.driveAccessGranted()

        startBackup()
    }

    override fun driveAccessDenied(message: String) {
        super.driveAccessDenied(message)

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

        // Clearing the flag keeps a later, unrelated grant from launching a backup the user is no
        // longer waiting for.
        startBackup = false;
    }

    private fun startBackup() {
        if (startBackup) {
            // The flag is reset before launching, so repeated grant callbacks open
            // BackupSearcherActivity only once.
            startBackup = false;

            startActivity(Intent(activity, BackupSearcherActivity::class.java))
        }
    }
}
