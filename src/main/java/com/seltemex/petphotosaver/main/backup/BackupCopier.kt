/*
 * Copies the queued backup photos and then videos to the connected drive on a background thread,
 * and reports each stage to a BackupCopierInterface through Runnables posted to the main looper.
 * startBackup runs the loop: it checks each asset against a running free-space figure and copies
 * it. On success it records the asset in the shared BackupData counters, the viewer list,
 * preferences and a BackupRecords store. The cancel methods may be called from other threads; each
 * sets a volatile flag that the loop reads before each asset, and sets a BackupStatus in
 * BackupData. Every run ends with one final callback: cancelled, failed or complete.
 */
package com.seltemex.petphotosaver.main.backup

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.getTAG
import com.seltemex.petphotosaver.utils.Preferences

class BackupCopier(private val backupCopierInterface: BackupCopierInterface) {
    /**
     * Written only by the worker thread as it moves through the list, and read by the success and
     * failure helpers for the asset just handled.
     */
    private lateinit var currentAsset: PKPhoneAsset
    private val pkTransferLog: BackupRecords
    /**
     * Volatile so that a cancel call on another thread is seen by the worker loop; the copy in
     * progress still finishes, and the loop stops before the next asset.
     */
    @Volatile private var isCancelled: Boolean = false
    /**
     * Set by any single copy failure; the run still goes on to the remaining assets and reports
     * the failure only at the end.
     */
    private var backupDidFail = false

    /**
     * Posting here runs every interface callback on the main thread rather than on the worker.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    private val backupStarted = Runnable {
        Log.e(getTAG(), "backupStarted")
        backupCopierInterface.backupCopierDidStart()
    }
    // Each callback gets its asset when it is posted, as the worker may be on the next one by the
    // time the main thread runs it.
    private fun backupFileSuccessful(asset: PKPhoneAsset) = Runnable {
        Log.e(getTAG(), "backupFileSuccessful")
        backupCopierInterface.backupCopierAssetCopied(asset)
    }
    private fun backupFileFailed(asset: PKPhoneAsset) = Runnable {
        Log.e(getTAG(), "backupFileFailed")
        backupCopierInterface.backupFileFailed(asset)
    }
    private val backupComplete = Runnable {
        Log.e(getTAG(), "backupComplete")
        backupCopierInterface.backupCopierComplete()
    }
    private val backupCancelled = Runnable {
        Log.e(getTAG(), "backupCancelled")
        backupCopierInterface.backupCopierCancelled()
    }
    private val backupFailed = Runnable {
        Log.e(getTAG(), "backupFailed")
        backupCopierInterface.backupCopierFailed()
    }

    init {
        this.pkTransferLog = BackupRecords(PetPhotoSaver.getContext())
    }

    fun startBackup() {
        Log.e(getTAG(), "starting backup")
        Thread {
            //let the user know backup started
            mainHandler.post(backupStarted)

            if (!Preferences.drivesBackedUpTo.contains(PKC_Drive.getInstance().deviceID)) {
                Preferences.saveDrive(PKC_Drive.getInstance().deviceID)
            }

            // Read once and then reduced locally by each copied size instead of being queried
            // again: with 100 free, copying 60 leaves 40, so a following asset of 50 stops the
            // run.
            var freeSpace = PKC_FileSystem.getInstance().freeSpace

            val assets = ArrayList<PKAsset>()
            assets.addAll(BackupData.instance.backupImages)
            assets.addAll(BackupData.instance.backupVideos)

            val itr = assets.iterator()

            while (itr.hasNext() && !isCancelled) {
                // Every queued asset must be a PKPhoneAsset, or this cast throws on the worker
                // thread.
                currentAsset = itr.next() as PKPhoneAsset

                Log.e(getTAG(),
                    "Backing up asset " + currentAsset.assetName)
                // Too little space cancels the whole run rather than skipping just this asset.
                if (!checkSpace(currentAsset.fileSize, freeSpace)) {
                    break
                } else {
                    if (currentAsset.tfResult != null)
                        Log.e(getTAG(), "Prediction" + currentAsset.tfResult?.label + " probability: " + currentAsset.tfResult?.probability)

                    /**
                     * If asset copied successfully, show File Successful and proceed to next
                     * otherwise fail backup
                     */
                    if (PKC_FileSystem.getInstance().copyAssetToUsbDrive(currentAsset)) {
                        freeSpace -= currentAsset.fileSize
                        assetCopySuccess()
                    } else {
                        assetCopyFailed()
                    }

                }
            }
            //on the main UI thread, update with a cancelled or failed action
            if (isCancelled) {
                // Cancelled is checked before failed, so a low-storage stop is reported through
                // backupCopierCancelled and leaves DID_FAIL_LOW_STORAGE in BackupData.
                mainHandler.post(backupCancelled)
            } else if (backupDidFail) {
                mainHandler.post(backupFailed)
            } else {
                mainHandler.post(backupComplete)
            }
        }.start()
    }

    /**
     * Returns false and marks the run cancelled for low storage when the asset is larger than the
     * space left; an asset exactly equal to the space left still passes.
     */
    private fun checkSpace(
        assetSize: Long,
        freeSpace: Long
    ): Boolean {
        //cancel the backup and alert the user if there isn't enough space available
        if (assetSize > freeSpace) {
            BackupData.instance.backupStatus = BackupData.BackupStatus.DID_FAIL_LOW_STORAGE
            cancelBackupLowStorage()
            return false
        }

        return true
    }

    /**
     * Successfully copied asset, update some results and notify the main thread
     * to update the UI
     */
    private fun assetCopySuccess() {

        // Only successfully copied assets are added to the viewer list and the backup records.
        ViewerData.instance.assets.add(currentAsset)
        Preferences.updateLastBackupDate()
        Log.e(getTAG(), "Asset successfully backed up " + currentAsset.assetName)
        Log.e(getTAG(),
            String
                .format(
                    "Backup progress: %d of %d files copied",
                    BackupData.instance.assetsCopied,
                    BackupData.instance.assetsToCopy.get()
                )
        )
        Log.e(getTAG(),
            "Backup progress: "
                    + (BackupData.instance.bytesCopied.toDouble() / BackupData.instance.bytesToCopy.get() * 100).toInt()
                    + "%")
        // The counters are increased after the progress lines are logged, so those lines show the
        // totals from before this asset.
        BackupData.instance.assetsCopied += 1
        BackupData.instance.bytesCopied += currentAsset.fileSize

        saveBackupRecord(pkTransferLog, currentAsset.filePath)

        mainHandler.post(backupFileSuccessful(currentAsset))
    }

    private fun assetCopyFailed() {
        Log.e(getTAG(), "Asset backup failed " + currentAsset.assetName);
        // Overwrites any earlier status; a later cancel call can overwrite this one in turn.
        BackupData.instance.backupStatus = BackupData.BackupStatus.DID_FAIL_UNKNOWN_ERROR
        backupDidFail = true
        mainHandler.post(backupFileFailed(currentAsset))
    }

    /**
     * Used to save data about an asset that has been copied
     */
    private fun saveBackupRecord(records: BackupRecords, filePath: String) {
        val values = ContentValues()

        // The album and asset id are the same for every record; only the file path changes from
        // asset to asset.
        values.put(BackupRecords.ALBUM, "Camera Roll")
        values.put(BackupRecords.ASSETID, "/DCIM/photo")

        values.put(BackupRecords.ASSETNAME, filePath)
        values.put(BackupRecords.SERVICE, "BACKUP RECORDS")

        records.insert(values)
    }

    /**
     * Used to cancel a backup automatically, such as low storage, battery, or drive disconnect
     */
    fun cancelBackupLowStorage() {
        // The cancel methods differ only in the BackupStatus they leave for the UI to read.
        isCancelled = true
        BackupData.instance.backupStatus = BackupData.BackupStatus.DID_FAIL_LOW_STORAGE
    }

    fun cancelBackupLowBattery() {
        isCancelled = true
        BackupData.instance.backupStatus = BackupData.BackupStatus.DID_FAIL_LOW_BATTERY
    }

    fun cancelBackupDriveDisconnected() {
        isCancelled = true
        BackupData.instance.backupStatus = BackupData.BackupStatus.DID_FAIL_DRIVE_DISCONNECTED
    }

    fun cancelBackupUserPrompted() {
        isCancelled = true
        BackupData.instance.backupStatus = BackupData.BackupStatus.DID_CANCEL
    }

}
