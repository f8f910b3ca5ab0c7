/*
 * Shows the result of a backup run that finished, was cancelled or failed. It copies the copy
 * counts and failure status out of the shared BackupData singleton, clears the singleton, and
 * shows a "copied of total" summary. If fewer assets were copied than planned, it switches to an
 * incomplete image and failure text. A low-storage, low-battery or drive-disconnected status also
 * opens a matching dialog. Both buttons and Back relaunch MainActivity in a fresh task with an
 * EXTRA_BACKUP_COMPLETE_ACTION code: 0 means view files and 1 means later.
 */
package com.seltemex.petphotosaver.main.backup.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.backup.BackupData
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class BackupCompleteActivity : BaseActivity() {
    /**
     * These fields hold this run's totals and failure reason. They are set once in onCreate and
     * written to the bundle in onSaveInstanceState, so they outlive resetBackupData.
     */
    private var assetsToCopy: Int = 0
    private var assetsCopied: Int = 0
    private lateinit var backupStatus: BackupData.BackupStatus

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_complete)

        // Counts and status are copied before resetBackupData so this screen keeps this run's
        // values even after the shared singleton is cleared; once recreated, it takes the saved ones.
        assetsToCopy = savedInstanceState?.getInt("assetsToCopy") ?: BackupData.getInstance().assetsToCopy.get()
        assetsCopied = savedInstanceState?.getInt("assetsCopied") ?: BackupData.getInstance().assetsCopied
        // The bundle value is cast to a nullable status so that a null bundle falls through to the
        // singleton's status instead of throwing.
        backupStatus = savedInstanceState?.getSerializable("backupStatus") as BackupData.BackupStatus? ?: BackupData.getInstance().backupStatus
        // The reset happens here as well as in onDestroy, so BackupData is cleared as soon as this
        // screen has copied the values it needs.
        BackupData.getInstance().resetBackupData()
        initUI()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("assetsToCopy", assetsToCopy)
        outState.putInt("assetsCopied", assetsCopied)
        outState.putSerializable("backupStatus", backupStatus)
    }

    fun initUI()
    {
        findViewById<Button>(R.id.btn_backup_complete_view_files).setOnClickListener { viewFilesOnDriveDidClick() }
        findViewById<Button>(R.id.btn_backup_complete_later).setOnClickListener { laterDidClick() }
        findViewById<TextView>(R.id.tv_backup_complete_files_copied).text =
                String.format(
                        this.getString(R.string.backup_complete_files_copied),
                        assetsCopied,
                        assetsToCopy
                )

        // For example, 10 planned and 7 copied switches to the incomplete image and failure text.
        // When the two counts are equal, the layout's own image and text stay as they are.
        if (assetsToCopy > assetsCopied)
        {
            findViewById<ImageView>(R.id.iv_backup_complete_status).setImageResource(R.drawable.copying_incomplete)
            findViewById<TextView>(R.id.tv_backup_complete_status).text =
                     this.getString(R.string.backup_complete_failure)
        }

        // The statuses are checked as one if/else-if chain, so at most one dialog appears. The
        // low-storage case also starts registerBrontoLowStorage before showing its dialog.
        if (backupStatus == BackupData.BackupStatus.DID_FAIL_LOW_STORAGE)
        {
            registerBrontoLowStorage()
            var alertDialog = CustomAlertDialog(this)
            alertDialog.setTitle(getString(R.string.common_attention))
            alertDialog.setMessage(
                    String.format(
                            this.getString(R.string.backup_complete_drive_full)
                            , assetsToCopy - assetsCopied
                    )
            )
            alertDialog.setCancelable(true)
            alertDialog.setNegativeButton(
                this.getString(R.string.common_cancel),
                null
            )
            // OK closes the dialog and opens a web page in WebViewActivity, passing the page
            // address in the EXTRA_URL extra.
            alertDialog.setPositiveButton(
                this.getString(R.string.common_ok),
                View.OnClickListener
                {
                    alertDialog.dismiss()
                    var intent =
                            Intent(this@BackupCompleteActivity, WebViewActivity::class.java)
                    intent.putExtra("EXTRA_URL", "https://app.example/pages/deals-and-promotions")
                    startActivity(intent)
                }
            )
            alertDialog.show()
        }
        else if (backupStatus == BackupData.BackupStatus.DID_FAIL_LOW_BATTERY)
        {
            // Low battery gets a plain alert from BaseActivity with no follow-up action.
            showSimpleAlert(
                    this.getString(R.string.common_attention),
                    this.getString(R.string.backup_complete_low_battery)
            )
        }
        else if (backupStatus == BackupData.BackupStatus.DID_FAIL_DRIVE_DISCONNECTED)
        {
            var alertDialog = CustomAlertDialog(this)
            alertDialog.setTitle(this.getString(R.string.common_attention))
            alertDialog.setMessage(
                    this.getString(R.string.backup_complete_drive_disconnected)
            )
            alertDialog.setCancelable(true)
            alertDialog.setNegativeButton(
                this.getString(R.string.common_cancel),
                null
            )
            // The support button closes the dialog and opens the help page in WebViewActivity
            // through EXTRA_URL.
            alertDialog.setPositiveButton(
                this.getString(R.string.help_contact_support),
                View.OnClickListener
                {
                    alertDialog.dismiss()
                    var intent =
                            Intent(this@BackupCompleteActivity, WebViewActivity::class.java)
                    intent.putExtra("EXTRA_URL", "https://app.example/pages/help")
                    startActivity(intent)
                }
            )
            alertDialog.show()
        }
    }

    /**
     * Back does the same as the Later button and sends action code 1. CLEAR_TASK with NEW_TASK
     * empties the back stack, so neither this screen nor the copier can be reached again.
     */
    override fun onBackPressed() {
        val intent = Intent(getBaseContext(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("EXTRA_BACKUP_COMPLETE_ACTION", 1)
        startActivity(intent)
        // Passing zero to both arguments turns off the transition animation between the screens.
        overridePendingTransition(0, 0)
    }

    private fun viewFilesOnDriveDidClick()
    {
        val intent =
            Intent(getBaseContext(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Action code 0 tells MainActivity that the user chose to view the copied files.
        intent.putExtra("EXTRA_BACKUP_COMPLETE_ACTION", 0)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun laterDidClick()
    {
        val intent =
            Intent(getBaseContext(), MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("EXTRA_BACKUP_COMPLETE_ACTION", 1)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared data is reset a second time when the screen is destroyed; the copies held in
        // this activity's fields are not affected.
        BackupData.getInstance().resetBackupData()
    }

    companion object {

        /**
         * This builds a URL-encoded "email=" parameter from the stored user email. If UTF-8
         * encoding throws, params keeps the bare "email=" value. In either case a
         * BrontoLowStorageThread is started.
         */
        fun registerBrontoLowStorage()
        {
            var params: String? = "email="
            try {
                params = String.format(
                  "email=%s"
                  , URLEncoder.encode(Preferences.userEmailAddress, "UTF-8")
                )
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            BrontoLowStorageThread().start()
        }
    }
}
