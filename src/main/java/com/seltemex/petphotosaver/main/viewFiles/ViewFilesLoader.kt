/*
 * A singleton that walks the backups directory on a background thread and collects picture and
 * video files into ViewerData.instance.assets. It tells registered ViewFilesLoadingInterface
 * listeners when the walk starts, completes or fails. When the file system is not
 * PKC_SAF_FileSystem, it first starts a local HTTP server over the USB root; cancel and reset stop
 * that server. The status field is volatile and is read by the worker thread between entries, so
 * cancel called from another thread ends the walk at the next entry. Listener callbacks and list
 * changes are posted to the main looper, so they run on the main thread in the order they were
 * posted.
 */
package com.seltemex.petphotosaver.main.viewFiles

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.github.mjdev.libaums.server.http.UsbFileHttpServer
import com.github.mjdev.libaums.server.http.server.NanoHttpdServer
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.petProfile.PetProfileHelper
import com.seltemex.petphotosaver.utils.getTAG

import java.io.IOException

class ViewFilesLoader {

    companion object {
        /**
         * One shared instance; getInstance exposes it as a static method to Java callers.
         */
        @JvmField val instance = ViewFilesLoader()
        @JvmStatic fun getInstance() = instance
    }

    @Volatile var status = ViewerSearcherStatus.NotStarted
    /**
     * Null if the server was never started, after destroyServer, or on a SAF file system.
     */
    private var fileServer: UsbFileHttpServer? = null
    private var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept free of duplicates by addInterface, and iterated on the main thread by the three
     * runnables below.
     */
    private val interfaces = arrayListOf<ViewFilesLoadingInterface>()

    enum class ViewerSearcherStatus {
        NotStarted,
        Searching,
        Completed,
        Failed,
        Canceled
    }

    fun addInterface(viewFilesLoadingInterface: ViewFilesLoadingInterface) {
        if (!interfaces.contains(viewFilesLoadingInterface)) {
            interfaces.add(viewFilesLoadingInterface)
        }
    }

    fun removeInterface(viewFilesLoadingInterface: ViewFilesLoadingInterface) {
        interfaces.remove(viewFilesLoadingInterface)
    }

    /**
     * Only stops the server and resets the status; the assets collected so far stay in ViewerData.
     */
    fun reset() {
        status = ViewerSearcherStatus.NotStarted
        destroyServer()
    }

    fun startSearching() {
        Log.e(getTAG(), "startSearching")
        // A call made while a search is running is ignored. The status is set here, before the
        // walk starts, so a second call or a cancel made right after this one sees it.
        if (status == ViewerSearcherStatus.Searching) {
            return
        }
        status = ViewerSearcherStatus.Searching
        Thread(object : Runnable {
            override fun run() {
                // Posted rather than run, so listeners hear of the start on the main thread,
                // possibly after the walk has begun.
                mainHandler.post(searchStarted)
                try {
                    // startServer catches its own errors, so a server that fails to start does not
                    // stop the walk.
                    startServer()
                    PetProfileHelper.loadPetProfilesSynchronously()
                    val backupsDirectory = PKC_FileSystem.getInstance().backupsDirectory
                    loadAssetsForDirectory(backupsDirectory)
                    // A cancelled walk ends with status Failed, not Canceled, and listeners get
                    // viewFilesLoadingFailed. The end status is set on the main thread, after the
                    // assets posted during the walk.
                    if (status == ViewerSearcherStatus.Canceled) {
                        mainHandler.post { status = ViewerSearcherStatus.Failed; searchFailed.run() }
                    } else {
                        mainHandler.post { status = ViewerSearcherStatus.Completed; searchCompleted.run() }
                    }
                } catch (e: Exception) {
                    // Any exception thrown during setup or the walk ends the search as Failed on
                    // the main thread.
                    Log.e(this@ViewFilesLoader.getTAG(), "viewFilesLoadingFailed $e")
                    mainHandler.post { status = ViewerSearcherStatus.Failed; searchFailed.run() }
                }
            }
        }).start()
    }



    private val searchStarted = object : Runnable {
        override fun run() {
            Log.e(this@ViewFilesLoader.getTAG(), "searchStarted")
            for (vfli in interfaces) {
                vfli.viewFilesLoadingWasStarted()
            }
        }
    }

    private val searchCompleted = object : Runnable {
        override fun run() {
            Log.e(this@ViewFilesLoader.getTAG(), "searchCompleted")
            for (vfli in interfaces) {
                vfli.viewFilesLoadingWasCompleted()
            }
        }
    }

    private val searchFailed = object : Runnable {
        override fun run() {
            Log.e(this@ViewFilesLoader.getTAG(), "viewFilesLoadingFailed")
            for (vfli in interfaces) {
                vfli.viewFilesLoadingFailed()
            }
        }
    }

    /**
     * Walks depth first: each subdirectory is fully walked when it is met, so assets are added in
     * listFiles order with nested contents inline.
     */
    private fun loadAssetsForDirectory(directory: PKC_USBAsset) {
        Log.e(getTAG(), "Loading assets for directory ${directory.assetName}")
        for (asset in directory.listFiles()) {
            // Checked at every entry of every recursion level, so a cancel unwinds all levels
            // within one entry each.
            if (status == ViewerSearcherStatus.Canceled) {
                return
            }

            if (asset.isDirectory) {
                loadAssetsForDirectory(asset as PKC_USBAsset)
            } else if (asset.assetType == PKAsset.PKAssetType.kAssetPicture || asset.assetType == PKAsset.PKAssetType.kAssetVideo)
            {
                // Zero or negative sizes are skipped, as are names that start with a dot.
                if (asset.fileSize <= 0) {
                    continue
                }

                val firstChar = asset.assetName.firstOrNull()
                if (firstChar != null && firstChar == '.') {
                    continue
                }

                // skip entries with an empty name
                if (asset.assetName.firstOrNull() == null) {
                    continue
                }

                // ViewerData is not cleared here, so this check, which relies on PKAsset equality,
                // keeps a rerun from adding the same asset twice. The screens read the list on the
                // main thread, so it is changed there too, and not once the search was cancelled.
                mainHandler.post {
                    if (status == ViewerSearcherStatus.Searching && !ViewerData.instance.assets.contains(asset)) {
                        ViewerData.instance.assets.add(asset)
                    }
                }
                // The thumbnail defaults to the file's own path and is replaced by a file in the
                // same parent named getAssetThumbnailName(), if one exists. This runs on the
                // worker thread after the add was posted.
                if (asset is PKC_USBAsset) {
                    asset.thumbnailUrl = asset.filePath
                    val thumbnailAsset = (asset.getParent() as PKC_USBAsset).findFile(asset.getAssetThumbnailName())
                    if (thumbnailAsset != null) {
                        asset.thumbnailUrl = thumbnailAsset.filePath
                    }
                }
            }
        }
    }

    /**
     * The worker sees this at its next entry and then posts Failed; asset adds still queued are
     * dropped because they require Searching.
     */
    fun cancel() {
        status = ViewerSearcherStatus.Canceled

        destroyServer()
    }

    /**
     * Skipped on a SAF file system, and skipped when a server is already alive, so repeated
     * searches reuse it.
     */
    private fun startServer() {
        if (PKC_FileSystem.getInstance() is PKC_SAF_FileSystem) {
            return
        }
        if (fileServer?.isAlive == true) {
            return
        }
        try {
            val otgFile = PKC_FileSystem.getInstance().rootDirectory.otgFile
            val httpServer = NanoHttpdServer("127.0.0.1", 8000)
            fileServer = UsbFileHttpServer(otgFile, httpServer)
            fileServer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A live server is stopped, and the reference is dropped either way so the next startServer
     * builds a new one.
     */
    private fun destroyServer() {
        if (PKC_FileSystem.getInstance() is PKC_SAF_FileSystem) {
            return
        }
        if (fileServer != null) {
            if (fileServer!!.isAlive) {
                try {
                    fileServer!!.stop()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            fileServer = null
        }
    }
}
