/*
 * Runs a backup while the user watches. It creates a BackupCopier with itself as the listener and
 * starts the copier right away. Callbacks update a count label, a preview image and a byte-based
 * progress bar, all read from the shared BackupData singleton. A user cancel, a battery level
 * below 10, or a USB disconnect each calls its own cancel method on the copier. Completion,
 * cancellation and failure all lead to BackupCompleteActivity, which then reads and clears
 * BackupData.
 */
package com.seltemex.petphotosaver.main.backup.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset
import com.seltemex.petphotosaver.main.backup.BackupCopier
import com.seltemex.petphotosaver.main.backup.BackupCopierInterface
import com.seltemex.petphotosaver.main.backup.BackupData
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.GlideApp
import com.seltemex.petphotosaver.utils.getTAG
import kotlin.math.min

class BackupCopierActivity : BaseActivity(), BackupCopierInterface {
    /**
     * The copier is assigned in onCreate, before onResume registers the battery receiver, so the
     * receiver and callbacks find it set.
     */
    lateinit var backupCopier: BackupCopier

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_copier)
        findViewById<Button>(R.id.btn_backup_copier_cancel).setOnClickListener { promptCancelBackup() }
        GlideApp.with(this).load(R.drawable.backup_arrows).into(findViewById<ImageView>(R.id.iv_backup_copier_arrows))
        backupCopier = BackupCopier(this)
        backupCopier.startBackup()
    }

    override fun onBackPressed() {
        promptCancelBackup()
    }

    /**
     * The dialog is built inside runOnUiThread, so this can be called from any thread. Because the
     * dialog cannot be cancelled, the user must answer Yes or No. Yes shows a progress dialog,
     * which backupCopierCancelled later dismisses.
     */
    private fun promptCancelBackup() {
        runOnUiThread {
            val alertDialog = CustomAlertDialog(this)
            alertDialog.setTitle(this.getString(R.string.common_attention))
            alertDialog.setMessage(this.getString(R.string.backing_up_cancel_confirm))
            alertDialog.setCancelable(false)
            alertDialog.setNegativeButton(this.getString(R.string.common_no), null)
            alertDialog.setPositiveButton(this.getString(R.string.common_yes),
                    View.OnClickListener {
                        Log.e(getTAG(this@BackupCopierActivity), "User canceled the backup")
                        alertDialog.dismiss()

                        showProgressDialogWithMessage(
                                this@BackupCopierActivity.getString(R.string.common_cancelling)
                        )

                        backupCopier.cancelBackupUserPrompted()
                    })
            alertDialog.show()
        }
    }

    private val mBatInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so each registration in onResume
            // delivers the current level at once. A missing extra reads as 0 and cancels the
            // backup. A level of 9 cancels; a level of 10 does not.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            if (level < 10) {
                Log.e(getTAG(this), String.format("Battery level is too low at %d percent.", level))
                Log.e(getTAG(this), "Canceling backup")
                backupCopier.cancelBackupLowBattery()
            }
        }
    }

    override fun backupCopierDidStart() {
        // The label shows the position of the asset now being copied. For example, 0 copied out of
        // 12 shows "1 of 12".
        findViewById<TextView>(R.id.tv_backup_copier_progress).text =
             String.format(
                  this.getString(R.string.backing_up_progress),
                  BackupData.getInstance().assetsCopied + 1,
                  BackupData.getInstance().assetsToCopy.get()
             )
    }

    override fun backupCopierAssetCopied(asset: PKPhoneAsset) {
        // The play overlay is shown only for video assets.
        findViewById<ImageView>(R.id.iv_backup_copier_play).visibility = if (asset.assetType == PKAsset.PKAssetType.kAssetVideo) View.VISIBLE else View.INVISIBLE
        try {
            GlideApp
                .with(applicationContext)
                .load(asset.filePath)
                .dontAnimate()
                .placeholder(
                        findViewById<ImageView>(R.id.iv_backup_copier_preview).drawable
                )
                .into(findViewById<ImageView>(R.id.iv_backup_copier_preview))
        }
        catch (e: Exception) {
            // Preview loading failures are ignored
        }

        findViewById<TextView>(R.id.tv_backup_copier_progress).text =
            String.format(
                this.getString(R.string.backing_up_progress),
                min(
                    BackupData.getInstance().assetsCopied + 1, BackupData.getInstance().assetsToCopy.get()
                ),
                BackupData.getInstance().assetsToCopy.get()
            )
        // The percentage comes from bytes, not file count. For example, 5,000,000 of 20,000,000
        // bytes gives 25.0, shown as 25. If both values are 0 the result is NaN, and toInt turns
        // NaN into 0.
        val progress: Double = BackupData.getInstance().bytesCopied.toDouble() / BackupData.getInstance().bytesToCopy.get().toDouble() * 100.0
        findViewById<ProgressBar>(R.id.pb_backup_copier_progress).progress = progress.toInt()
    }

    override fun backupCopierComplete() {
        goToBackupComplete()
    }

    override fun backupCopierCancelled() {
        dismissProgressDialog()
        goToBackupComplete()
    }

    override fun backupCopierFailed() {
        goToBackupComplete()
    }

    override fun backupFileFailed(asset: PKPhoneAsset) {
    }

    public override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so battery checks run only
        // while this screen is in the foreground.
        this.registerReceiver(this.mBatInfoReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    public override fun onPause() {
        super.onPause()
        this.unregisterReceiver(this.mBatInfoReceiver)
    }

    private fun goToBackupComplete() {
        // The copier screen is finished before BackupCompleteActivity starts in a cleared task, so
        // Back from the result screen cannot return here.
        finish()
        val intent = Intent(this, BackupCompleteActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * The BaseActivity handling runs first. The copier is then cancelled with the
     * drive-disconnected reason, which BackupCompleteActivity later shows as a dialog.
     */
    override fun usbWasDisconnected() {
        super.usbWasDisconnected()
        backupCopier.cancelBackupDriveDisconnected()
    }
}
