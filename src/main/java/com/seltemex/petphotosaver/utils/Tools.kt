/*
 * Holds stateless helpers for handling media files and display values. Some classify and clean
 * file names by their extension, and others build paths inside a USB drive, either by walking
 * UsbFile parents or by stripping the PKC_FileSystem root path. One turns the last backup time
 * kept in Preferences into a count of days. Nothing is cached, so each property reads its source
 * again on every access.
 */
package com.seltemex.petphotosaver.utils

import android.content.res.Resources
import android.webkit.MimeTypeMap
import com.github.mjdev.libaums.fs.UsbFile
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object Tools {
    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun getMimeType(url: String): String? {

        var type: String? = null

        // An extension the platform map does not know, or an empty one, gives null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)

        if (extension != null) {

            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        }

        return type

    }

    val daysSinceLastBackup: Int
        get() {
            val current = System.currentTimeMillis()
            val last = Preferences.lastBackupDate

            val diff = current - last

            // The conversion truncates to whole days, so a gap of 36 hours gives 1.
            var daysDiff = TimeUnit.MILLISECONDS.toDays(diff).toInt()

            // A stored 0 means no backup was ever recorded, so -1 is returned instead of the day
            // count since the epoch.
            if (last == 0L) daysDiff = -1

            return daysDiff
        }

    fun getFileName(fileName: String): String {

        var baseName = fileName

        var extension = ""

        // The split is at the first dot, and only the base name is cleaned. For example, "my
        // pet!.photo.jpg" becomes "my pet_" plus ".photo.jpg", giving "my pet_.photo.jpg".
        if (baseName.isNotEmpty() && baseName.contains(".")) {
            baseName = baseName.substring(0, baseName.indexOf("."))
            extension = fileName.substring(fileName.indexOf("."), fileName.length)
        }

        val regex = Regex("[^a-zA-Z0-9 ()_-]")

        return regex.replace(baseName, "_") + extension
    }

    /**
     * Walks up the parents recursively and joins names with "/" without a leading slash, so
     * "a.jpg" inside "Pets" under the root gives "Pets/a.jpg".
     */
    fun getFilepathForUsbFile(file: UsbFile): String {
        val parent = file.parent as? UsbFile
        val currentFileName = file.name

        return if (parent == null) {
            file.name
        } else if (parent.isRoot) {
            currentFileName
        } else {
            getFilepathForUsbFile(parent) + "/" + currentFileName
        }
    }

    fun getFilepathForUsbFile(filepath: String): String {
        //Translate absolute path into path within the usb
        val fs = PKC_FileSystem.getInstance()
        // replace removes every occurrence of the root path string. With the root "/mnt/usb", the
        // path "/mnt/usb/Pets/a.jpg" becomes "/Pets/a.jpg", which keeps a leading slash, unlike
        // the UsbFile overload.
        return filepath.replace(fs.rootDirectory.filePath, "")
    }

    fun isPhotoFile(name: String): Boolean {
        try {
            // With no dot, lastIndexOf gives -1, so the whole name is compared and a bare "jpg"
            // counts as a photo.
            val ext = name.substring(name.lastIndexOf(".") + 1)

            return (ext.equals("jpg", ignoreCase = true) || ext.equals("jpeg", ignoreCase = true)
                    || ext.equals("png", ignoreCase = true) || ext.equals("tiff", ignoreCase = true)
                    || ext.equals("tif", ignoreCase = true) || ext.equals("gif", ignoreCase = true)
                    || ext.equals("bmp", ignoreCase = true) || ext.equals("webp", ignoreCase = true))
        } catch (ex: NullPointerException) {
            return false
        }

    }

    fun isVideoFile(name: String): Boolean {
        try {
            // This uses the same extension rule as isPhotoFile, and the list includes "aac".
            val ext = name.substring(name.lastIndexOf(".") + 1)

            return (ext.equals("3gp", ignoreCase = true) || ext.equals(
                "mp4",
                ignoreCase = true
            ) || ext.equals("ts", ignoreCase = true)
                    || ext.equals("aac", ignoreCase = true) || ext.equals(
                "webm",
                ignoreCase = true
            ) || ext.equals("mkv", ignoreCase = true)
                    || ext.equals("mov", ignoreCase = true))

        } catch (ex: NullPointerException) {
            return false
        }

    }

    fun getFormattedStringFromDate(date: Date): String {
        // A new formatter is built on each call, so callers on different threads share no
        // SimpleDateFormat state.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
    }
}
