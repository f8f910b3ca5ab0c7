/*
 * Shows the progress of a backup file search and opens BackupCopierActivity once the search
 * finishes. onCreate creates a BackupSearcher with this activity as its listener, builds the UI
 * and cancel dialog, then starts the search. The searcher reports back through the
 * BackupSearcherInterface callbacks. The cancel dialog and isSearchComplete work together: if the
 * search completes while the dialog is open, only the flag is set, and moving on waits until the
 * user answers.
 */
package com.seltemex.petphotosaver.main.backup.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.backup.BackupData
import com.seltemex.petphotosaver.main.backup.BackupSearcher
import com.seltemex.petphotosaver.main.backup.BackupSearcherInterface
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.GlideApp

class BackupSearcherActivity : BaseActivity(), BackupSearcherInterface {

    private lateinit var cancelDialog: CustomAlertDialog
    private var filesSkipped = 0
    private var isSearchComplete = false
    private lateinit var backupSearcher: BackupSearcher


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_searcher)
        // initUI must run before startSearch, because searchIsComplete reads the lateinit
        // cancelDialog and would throw if it were not yet built.
        backupSearcher = BackupSearcher(this, this)
        initUI()
        backupSearcher.startSearch()
    }

    private fun initUI() {
        findViewById<Button>(R.id.btn_backup_searcher_cancel).setOnClickListener {
            promptCancelBackup()
        }

        cancelDialog = CustomAlertDialog(this)
        cancelDialog.setTitle(getString(R.string.common_attention))
        cancelDialog.setMessage(getString(R.string.searching_cancel_confirm))
        cancelDialog.setCancelable(false)
        cancelDialog.setNegativeButton(getString(R.string.common_no)) {
            cancelDialog.dismiss()
            // Completion was deferred while the dialog was open, so answering No resumes it by
            // calling searchIsComplete again.
            if (isSearchComplete) searchIsComplete()
        }
        cancelDialog.setPositiveButton(getString(R.string.common_yes)) {
            cancelDialog.dismiss()
            // After completion, Yes just closes without copying; otherwise it asks the searcher to
            // cancel, and the activity finishes when searchIsCanceled is called.
            if (isSearchComplete) finish() else backupSearcher.cancelSearch()
        }

        GlideApp.with(this)
            .load(R.drawable.searching_animation)
            .into(findViewById<ImageView>(R.id.iv_backup_searcher_animation))
    }

    override fun didStartSearching() {

    }

    override fun didSearchFile(savedForBackup: Boolean) {
        // Only skipped files are counted here; the found count is read from the shared BackupData
        // instance.
        if (!savedForBackup) filesSkipped++
        val percent = (backupSearcher.filesSearched.toFloat() / backupSearcher.filesToSearch * 100).toInt()
        // The view updates are posted to the UI thread, so this callback may arrive on any thread.
        runOnUiThread {
            findViewById<TextView>(R.id.progressText).text = "$percent%"
            findViewById<TextView>(R.id.tv_backup_searcher_files_found).text = String.format(
                getString(R.string.searching_photos),
                BackupData.getInstance().backupImages.size,
                filesSkipped
            )
        }
    }

    override fun searchIsCanceled() {
        finish()
    }

    override fun searchIsComplete() {
        isSearchComplete = true
        // While the cancel dialog is showing, only the flag is set, and the dialog's buttons
        // decide what happens next.
        if (!cancelDialog.isShowing) {
            finish()
            startActivity(Intent(this, BackupCopierActivity::class.java))
        }
    }

    override fun onBackPressed() {
        promptCancelBackup()
    }

    private fun promptCancelBackup() {
        runOnUiThread { cancelDialog.show() }
    }

    override fun usbWasDisconnected() {
        super.usbWasDisconnected()
        // A disconnected USB device cancels the search, so it ends through searchIsCanceled.
        backupSearcher.cancelSearch()
    }

}
