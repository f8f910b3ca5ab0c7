/*
 * Holds a single shared backup state: the queued photos and videos, the totals to copy, the
 * progress counters and the resulting status. BackupCopier reads the queues and updates the
 * counters and status, and resetBackupData restores every field to its starting value.
 */
package com.seltemex.petphotosaver.main.backup

import com.seltemex.petphotosaver.infrastructure.PKAsset

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class BackupData {
    var backupType: BackupType = BackupType.INCREMENTAL

    val backupImages: ArrayList<PKAsset> = ArrayList<PKAsset>()
    val backupVideos: ArrayList<PKAsset> = ArrayList<PKAsset>()

    var bytesToCopy: AtomicLong = AtomicLong(0)  // should be a private get, and a notifier
    var bytesCopied: Long = 0
    var assetsCopied = 0
    var assetsToCopy = AtomicInteger(0) // private set to read from a private num, and a notifier

    var backupStatus: BackupStatus = BackupStatus.DID_SUCCEED

    companion object {
        /**
         * A single shared instance; getInstance returns the same object for Java callers.
         */
        @JvmField val instance = BackupData()
        @JvmStatic fun getInstance() = instance
    }

    fun resetBackupData() {
        backupType = BackupType.INCREMENTAL
        backupImages.clear()
        backupVideos.clear()
        // Replaces the atomic objects instead of zeroing them, so any references taken earlier
        // keep their old counts.
        bytesToCopy = AtomicLong(0)
        bytesCopied = 0
        assetsCopied = 0
        assetsToCopy = AtomicInteger(0)
        backupStatus = BackupStatus.DID_SUCCEED
    }


    enum class BackupType {
        INCREMENTAL,
        FULL,
        SELECT_FILES
    }

    enum class BackupStatus {
        DID_FAIL_LOW_STORAGE,
        DID_FAIL_LOW_BATTERY,
        DID_FAIL_DRIVE_DISCONNECTED,
        DID_CANCEL,
        DID_SUCCEED,
        DID_FAIL_UNKNOWN_ERROR
    }
}
