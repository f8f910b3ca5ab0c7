package com.seltemex.petphotosaver.tasks

import android.os.AsyncTask
import android.util.Log

import com.seltemex.petphotosaver.infrastructure.AssetCacheManager
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.main.backup.BackupRecords
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver

/**
 * Resets the drive: empties its Backups folder and forgets, on the phone, which files were backed
 * up, so the next backup copies every pet photo and video again. Pet profiles stay.
 */
class ResetTask(private val resetInterface: ResetInterface) : AsyncTask<Void, Void, Boolean>() {

    interface ResetInterface {
        fun resetStarted()
        fun resetComplete(success: Boolean)
    }

    companion object {
        const val TAG = "ResetTask"
    }

    override fun onPreExecute() {
        resetInterface.resetStarted()
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        val success = try {
            // Deletes the Backups folder with everything in it and creates it again, empty.
            PKC_FileSystem.getInstance().resetDrive()
        } catch (e: Exception) {
            Log.e(TAG, "Resetting the drive failed: $e")
            false
        }

        if (success) {
            // Without this the search would skip every file recorded as backed up.
            BackupRecords(PetPhotoSaver.getContext()).resetPkTransferLog()

            // Video thumbnails are cached by file name; new backups may reuse the names.
            try {
                AssetCacheManager().clearCache()
            } catch (e: Exception) {
                Log.e(TAG, "Clearing the thumbnail cache failed: $e")
            }
        }

        Log.e(TAG, if (success) "Drive reset" else "Drive reset failed")
        return success
    }

    override fun onPostExecute(result: Boolean) {
        resetInterface.resetComplete(result)
    }
}
