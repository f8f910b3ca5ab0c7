/*
 * Runs a restore copy as soon as the screen opens and shows its progress by reacting to
 * RestoreCopier callbacks. onCreate wires the cancel button, creates the copier with this activity
 * as its listener, and starts the restore. Per-file progress reads its counters from the shared
 * RestoreData.instance rather than from callback arguments. The completion, failure and cancel
 * paths each reset that singleton before closing the screen. Completion and failure first wait for
 * the user to tap OK.
 */
package com.seltemex.petphotosaver.main.copyToPhone

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.GlideApp
import com.seltemex.petphotosaver.utils.getTAG

import java.io.File

import kotlin.math.min

class CopyToPhoneActivity : BaseActivity(), RestoreCopier.RestoreCopierInterface {

    private lateinit var restoreCopier: RestoreCopier

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copy_to_phone)
        findViewById<Button>(R.id.btn_copy_to_phone_cancel).setOnClickListener {
            cancelDidClick()
        }
        // The copier is a lateinit field, so it must be assigned here before startCopy or any
        // cancel tap uses it.
        restoreCopier = RestoreCopier(this)
        startCopy()
    }

    private fun startCopy() {
        restoreCopier.startRestore()
    }

    private fun cancelDidClick() {
        // Posting to the UI thread lets the dialog be built and shown safely even if this method
        // is reached from another thread.
        runOnUiThread {
            val dialog = CustomAlertDialog(this)
            dialog.setTitle(getString(R.string.common_attention))
            dialog.setMessage(getString(R.string.copy_cancel_confirm))
            dialog.setCancelable(true)
            dialog.setNegativeButton(getString(R.string.common_no), null)
            dialog.setPositiveButton(getString(R.string.common_yes), View.OnClickListener {
                Log.e(getTAG(this), "User canceled the restore")
                dialog.dismiss()
                // This progress dialog stays up until the copier reports restoreDidCancel, which
                // dismisses it.
                showProgressDialogWithMessage("Canceling. Please wait...")
                restoreCopier.cancelRestore()
            })
            dialog.show()
        }
    }

    override fun didStartRestore() {
    }

    override fun didStartLoadingAssets() {
    }

    override fun didFinishLoadingAssets() {
    }

    override fun didRestoreFileSuccessfully(asset: PKAsset, restoredFile: File) {
        findViewById<ImageView>(R.id.iv_copy_to_phone_play).apply {
            // Only videos show the play overlay; every other asset type hides it but keeps its
            // layout space.
            visibility = if (asset.assetType == PKAsset.PKAssetType.kAssetVideo) View.VISIBLE else View.INVISIBLE
        }
        // Only pictures and videos get a preview. Using the current drawable as the placeholder
        // keeps the previous preview visible until the new one loads.
        if (asset.assetType == PKAsset.PKAssetType.kAssetPicture ||
                asset.assetType == PKAsset.PKAssetType.kAssetVideo) {
            GlideApp.with(this)
                    .load(restoredFile)
                    .dontAnimate()
                    .placeholder(findViewById<ImageView>(R.id.iv_copy_to_phone_preview).drawable)
                    .into(findViewById<ImageView>(R.id.iv_copy_to_phone_preview))
        }
        // With assetsRestored 3 and assetsToRestore 10 this shows 4 of 10. min keeps the first
        // number from exceeding the total.
        findViewById<TextView>(R.id.tv_copy_to_phone_progress).text = String.format(
                getString(R.string.copying_progress),
                min(RestoreData.instance.assetsRestored + 1, RestoreData.instance.assetsToRestore),
                RestoreData.instance.assetsToRestore)
        (RestoreData.instance.bytesRestored.toDouble() /
                RestoreData.instance.bytesToRestore * 100).let {
            // For 250 of 1000 bytes this gives 25.0, which is truncated to 25. When bytesToRestore
            // is 0, the double division gives NaN or Infinity rather than throwing.
            findViewById<ProgressBar>(R.id.pb_copy_to_phone_progress).progress = it.toInt()
        }
    }

    override fun didCompleteRestore() {
        val dialog = CustomAlertDialog(this)
        dialog.setTitle(getString(R.string.common_attention))
        dialog.setMessage(getString(R.string.copy_success_message))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.common_ok), View.OnClickListener {
            dialog.dismiss()
            // Reset happens only after the user acknowledges, so the shared counters are cleared
            // before the screen closes.
            RestoreData.instance.resetRestoreData()
            finish()
        })
        dialog.show()
    }

    override fun restoreDidCancel() {
        // Cancel skips any dialog: it clears the shared state, removes the waiting dialog and
        // closes immediately.
        RestoreData.instance.resetRestoreData()
        dismissProgressDialog()
        finish()
    }

    override fun restoreFileFailed(asset: PKAsset) {
    }

    override fun restoreDidFail() {
        val dialog = CustomAlertDialog(this)
        dialog.setTitle(getString(R.string.common_error))
        dialog.setMessage(getString(R.string.copy_failed))
        dialog.setCancelable(false)
        dialog.setPositiveButton(getString(R.string.common_ok), View.OnClickListener {
            dialog.dismiss()
            RestoreData.instance.resetRestoreData()
            finish()
        })
        dialog.show()
    }
}
