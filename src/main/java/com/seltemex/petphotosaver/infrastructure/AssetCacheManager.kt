/*
 * Keeps a JPEG file cache of bitmaps in one directory, built by appending IMAGE_DIR to the app's
 * external files directory held in rootDir. storeBitmap creates that directory when needed and
 * replaces any file with the same name. readBitmap, removeBitmap and clearCache look files up in
 * that same directory, while readBitmapFromFile decodes any file it is given. Every method catches
 * exceptions and logs them under TAG; all except storeBitmap also report the failure by returning
 * false or null.
 */
package com.seltemex.petphotosaver.infrastructure

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AssetCacheManager {
    companion object {

        val TAG = AssetCacheManager::class.java.canonicalName
        /**
         * Starts with a slash, so appending it directly to rootDir gives a subdirectory path; only
         * the companion can reassign it.
         */
        var IMAGE_DIR = "/video_thumbnail_cache"
            private set
    }

    private val contextWrapper = ContextWrapper(PetPhotoSaver.getContext())
    /**
     * Resolved once at construction; the !! makes construction throw if getExternalFilesDir
     * returns null.
     */
    var rootDir: String = contextWrapper.getExternalFilesDir(null)!!.absolutePath

    fun getDirectoryPath(): File {
        return File(rootDir + AssetCacheManager.IMAGE_DIR)
    }

    fun clearCache(): Boolean {

        val deleted: Boolean
        try {

            val path = File(rootDir + IMAGE_DIR)

            // The cache directory holds files, so its contents must go first
            deleted = path.deleteRecursively()
        } catch(e: Exception) {

            Log.d(TAG, "Error occurs while removing bitmap: $e")

            return false
        }

        // deleteRecursively returns false if any entry could not be deleted, even though some
        // files may already be gone.
        return deleted
    }

    fun removeBitmap(filename: String): Boolean {

        try {

            val path = File(rootDir + IMAGE_DIR)
            val file = File(path, filename)

            if (!file.exists()) {

                Log.d(TAG, "File Not Found!")

                // A missing file counts as removed, so callers get true either way.
                return true
            }

            return file.delete()
        } catch(e: Exception) {

            Log.d(TAG, "Error occurs while removing bitmap: $e")

            return false
        }
    }

    fun storeBitmap(bp: Bitmap, filename: String) {

        val path = File(rootDir + IMAGE_DIR)

        // mkdirs also creates missing parent directories and does nothing if the directory already
        // exists.
        path.mkdirs()

        val image = File(path, filename)

        if (image.exists()) {
            image.delete()
        }

        try {

            // use closes the stream even if compress throws; quality 100 is the highest JPEG
            // setting, so the file keeps the most detail at the cost of size.
            FileOutputStream(image).use { fOut ->

                bp.compress(Bitmap.CompressFormat.JPEG, 100, fOut)

                fOut.flush()
            }
        } catch(e: Exception) {

            Log.d(TAG, "Error occurs while storing bitmap: $e")
        }
    }

    fun readBitmap(filename: String): Bitmap? {

        try {

            val path = File(rootDir + IMAGE_DIR)

            val file = File(path, filename)

            if (!file.exists()) {
                Log.d(TAG, "File Not Found!")
                return null
            }

            val size: Int = file.length().toInt()

            val bytes = ByteArray(size)

            val buf = FileInputStream(file)

            buf.read(bytes)

            buf.close()

            val options = BitmapFactory.Options()
            // Decodes at a quarter of each dimension, so a 1920x1080 image comes back as 480x270,
            // one sixteenth of the pixels.
            options.inSampleSize = 4

            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        } catch(e: Exception) {

            Log.d(TAG, "Error occurs while reading bitmap: $e")

            return null
        }
    }

    fun readBitmapFromFile(file: File): Bitmap? {

        try {

            if (!file.exists()) {
                Log.d(TAG, "File Not Found!")
                return null
            }

            val size: Int = file.length().toInt()

            val bytes = ByteArray(size)

            // The bytes are being read out of the file
            val buf = FileInputStream(file)

            buf.read(bytes)

            buf.close()

            // The options are used to reduce the size of the bitmap
            val options = BitmapFactory.Options()
            // Halves each dimension, so 1000x800 becomes 500x400, a gentler reduction than
            // readBitmap uses.
            options.inSampleSize = 2

            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        } catch(e: Exception) {

            Log.d(TAG, "Error occurs while reading bitmap: $e")

            return null
        }

    }
}
