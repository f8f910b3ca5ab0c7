package com.seltemex.petphotosaver.main.copyToPhone

import com.seltemex.petphotosaver.infrastructure.PKAsset

import java.util.ArrayList

/**
 * Holds data for a singular restore operation
 */
class RestoreData {

    /**
     * The assets we are going to be restoring
     */
    var restoreAssets = ArrayList<PKAsset>()
    /**
     * The total bytes we are restoring
     */
    var bytesToRestore: Long = 0

    /**
     * Number of bytes that have been restored
     */
    var bytesRestored: Long = 0

    /**
     * Number of assets that have been restored
     */
    var assetsRestored: Int = 0

    /**
     * Number of assets we are going to restore
     */
    var assetsToRestore: Int = 0

    /**
     * Status for the latest restore operation
     */
    var restoreStatus: RestoreStatus = RestoreStatus.DID_SUCCEED

    /**
     * Whether restore should restore all photos
     */
    var shouldRestoreImages: Boolean = true

    /**
     * Whether restore should restore all videos
     */
    var shouldRestoreVideos: Boolean = true

    /**
     * The album to restore into
     */
    var restoreAlbum: String? = null

    companion object {

        /**
         * One shared instance; its values persist across screens until resetRestoreData is called.
         */
        val instance = RestoreData()

    }

    enum class RestoreStatus {
        DID_CANCEL,
        DID_SUCCEED,
        DID_FAIL_UNKNOWN_ERROR
    }

    init {
        resetRestoreData()
    }

    /**
     * Clears restoreAssets in place, so holders of that list see it empty, and returns every field
     * to its declared default.
     */
    fun resetRestoreData() {
        restoreAssets.clear()
        bytesToRestore = 0
        bytesRestored = 0
        assetsRestored = 0
        assetsToRestore = 0
        // DID_SUCCEED is the default, so fresh state cannot be told apart from a successful
        // restore.
        restoreStatus = RestoreStatus.DID_SUCCEED
        shouldRestoreImages = true
        shouldRestoreVideos = true
        restoreAlbum = null
    }
}
