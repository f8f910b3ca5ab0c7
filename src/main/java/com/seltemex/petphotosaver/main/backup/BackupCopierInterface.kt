/*
 * Callbacks that BackupCopier posts to the main thread: one at start, one for each asset copied or
 * failed, and one final outcome.
 */
package com.seltemex.petphotosaver.main.backup

import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset

interface BackupCopierInterface {
    fun backupCopierDidStart()
    fun backupFileFailed(asset: PKPhoneAsset)
    fun backupCopierAssetCopied(asset: PKPhoneAsset)
    fun backupCopierComplete()
    fun backupCopierFailed()
    fun backupCopierCancelled()
}
