/*
 * Collects error-level logcat output and appends it to rotating text files in a directory on
 * external storage, and can pack the retained files into one zip. startNewLoggingSession rescans
 * the directory, sorts files by name (names embed a timestamp, so name order is time order) and
 * adds a new current file, deleting the oldest once three exist. startLoggingThread runs one
 * LoggingRunnable pass, which dumps logcat and hands the text to writeToCurrentFile. That method
 * appends to the last file and rolls over past 2 MB, but drops the text if no session was started
 * first. The shared logFiles list is guarded by synchronizing on itself.
 */
package com.seltemex.petphotosaver.utils

import android.os.Build
import android.os.Environment
import com.jaredrummler.android.device.DeviceName
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * This class is for logging sessions to files from a
 * separate thread
 */
class PKLogger private constructor() {

    /**
     * Kept sorted by name ascending, so index 0 is the oldest session and the last entry is the
     * current one.
     */
    private var logFiles: MutableList<LogFile> = LinkedList()

    private var _loggingDirectory: File? = null

    // Lazily creates the log directory on external storage
    private val loggingDirectory: File
        get() {
            // The directory is created only on first access; later calls return the cached File
            // without checking that it still exists.
            if (_loggingDirectory == null) {
                val directory = Environment.getExternalStorageDirectory()
                val path = directory.absolutePath + File.separator + LOGGING_DIRECTORY
                val loggingDirectory = File(path)
                if (!loggingDirectory.exists()) {
                    loggingDirectory.mkdirs()
                }
                _loggingDirectory = loggingDirectory
            }
            return _loggingDirectory!!
        }

    /**
     * Returns the last entry of the sorted list, or null when no session has been started or
     * found.
     */
    private fun getCurrentLogFile(): LogFile? {
        synchronized(logFiles) {
            return if (logFiles.size == 0) {
                null
            } else {
                logFiles[logFiles.size - 1]
            }
        }
    }

    @Throws(IOException::class)
    fun getLogFilesCompressed(): File? {
        synchronized(logFiles) {
            // Trims the in-memory list to the newest three entries without touching disk; with
            // five entries, the first two are cleared from the list.
            if (logFiles.size > MAX_NUMBER_LOGGING_SESSION) {
                logFiles.subList(0, logFiles.size - MAX_NUMBER_LOGGING_SESSION).clear()
            }
            if (logFiles.size == 0) {
                return null
            }
            val logFilesPath = ArrayList<String>(logFiles.size)
            for (i in logFiles.indices) {
                logFilesPath.add(logFiles[i].file.absolutePath)
            }
            // The zip sits in the log directory and is rewritten on each call; reloadLogFiles
            // skips it by name, ignoring case.
            val zipFiles = File(loggingDirectory, EMAIL_LOG_ZIP_FILE_NAME)
            zip(logFilesPath, zipFiles.absolutePath)
            return zipFiles
        }
    }

    private var loggingRunnable: LoggingRunnable? = null

    /**
     * Each call builds a new runnable and thread, replacing the stored runnable reference.
     */
    private fun getLoggingThread(): Thread {
        if (loggingRunnable != null) {
            loggingRunnable!!.isCancel.set(false)
        }
        loggingRunnable = LoggingRunnable(this)
        return Thread(loggingRunnable)

    }

    fun startNewLoggingSession() {
        reloadLogFiles()
        val logDirectory = loggingDirectory
        // Name pattern is pkc_android_log_<yyyy-MM-dd_HH:mm:ss>.txt; SimpleDateFormat is not
        // thread-safe, hence the lock. Two sessions started in the same second get the same name
        // and share one file.
        val fileName = String.format(LOG_BASE_NAME, "" + synchronized(simpleDateFormat) { simpleDateFormat.format(Date()) })
        val logFile = File(logDirectory, fileName)
        // Nothing is created on disk yet; the file appears on the first appendToFile call.
        addCurrentLogFile(LogFile(logFile))
    }

    fun startLoggingThread() {
        getLoggingThread().start()
    }

    private fun reloadLogFiles() {
        synchronized(logFiles) {
            logFiles.clear()
            // listFiles returns null if the directory cannot be read, leaving the list empty. Any
            // other file in the directory is treated as a log.
            if (loggingDirectory.listFiles() != null) {
                for (file in loggingDirectory.listFiles()) {
                    if (!file.name.equals(EMAIL_LOG_ZIP_FILE_NAME, true))
                        logFiles.add(LogFile(file))
                }
            }
            sortLogFiles()
        }
    }

    private fun addCurrentLogFile(logFile: LogFile) {
        synchronized(logFiles) {
            // Sorting first makes index 0 the oldest. With A, B, C present, adding D deletes A and
            // leaves B, C, D; if the delete fails, A stays and the list grows past three.
            sortLogFiles()
            if (logFiles.size >= MAX_NUMBER_LOGGING_SESSION) {
                if (logFiles[0].file.delete()) {
                    logFiles.removeAt(0)
                }
            }
            logFiles.add(logFile)
        }
    }

    private fun sortLogFiles() {
        synchronized(logFiles) {
            logFiles.sortWith(object : Comparator<LogFile> {
                override fun compare(lhs: LogFile, rhs: LogFile): Int {
                    return lhs.name.compareTo(rhs.name)
                }
            })
        }
    }

    /**
     * Size is checked before writing, so a file can end up larger than 2 MB by one write's
     * content. Rollover rescans the directory, then appends to the new current file.
     */
    private fun writeToCurrentFile(content: String) {
        if (getCurrentLogFile() != null) {
            if ((getCurrentLogFile()?.size ?: 0L) > MAX_FILE_SIZE) {
                println("reach MAX_FILE_SIZE")
                startNewLoggingSession()
            }
            getCurrentLogFile()?.appendToFile(content)
        }
    }

    private class LoggingRunnable(private val pkLoggingManager: PKLogger) : Runnable {

        internal val isCancel = AtomicBoolean(false)

        private var log: StringBuilder? = null

        private fun getLogs(): Boolean {
            try {
                // -d dumps the existing buffer at error priority and exits, so each pass captures
                // the whole buffer again rather than only new lines.
                val process = Runtime.getRuntime().exec("logcat -d *:E")
                val bufferedReader = BufferedReader(
                        InputStreamReader(process.inputStream))

                log = StringBuilder()
                var line = bufferedReader.readLine()

                while (line != null) {
                    log!!.append(line).append("\n")
                    line = bufferedReader.readLine()
                }
                bufferedReader.close()
                process.destroy()
            } catch (e: IOException) {
                return false
            }

            return true
        }

        /**
         * Runs a single pass; the sleep happens after the write and only delays the end of the
         * thread.
         */
        override fun run() {
            if (getLogs()) {
                pkLoggingManager.writeToCurrentFile(log!!.toString())
            }
            try {
                Thread.sleep(1000L)
            } catch (ex: Throwable) {
                println("error occurs while sleeping")
            }
        }
    }

    /**
     * name and size are read from disk on every access; size is 0 for a file that does not exist
     * yet.
     */
    class LogFile(var file: File) {

        internal val name: String
            get() = file.name
        internal val size: Long
            get() = file.length()

        internal fun appendToFile(content: String) {
            try {
                var needToWriteDeviceInfo = false
                if (!file.exists()) {
                    // The header is written only when this call created the file, so later appends
                    // never repeat it. Any I/O error is printed and swallowed.
                    needToWriteDeviceInfo = file.createNewFile()
                }
                val fos = FileWriter(file.absolutePath, true)
                val bw = BufferedWriter(fos)
                if (needToWriteDeviceInfo) {
                    bw.write(deviceInfoLogHeader)
                }
                bw.write(content)
                bw.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Rebuilt on every call from the running device's build properties.
         */
        private val deviceInfoLogHeader: String
            get() {
                return "PK-Connect Debug Info: \n" +
                        "-------------------------------\n" +
                        "OS Version: " + Build.VERSION.RELEASE + "\n" +
                        "OS API Level: " + Build.VERSION.SDK_INT + "\n" +
                        "Device: " + DeviceName.getDeviceName() + "\n" +
                        "Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ") \n" +
                        "App Version: 1.3.34\n" +
                        "-------------------------------\n"
            }
    }

    companion object {

        private const val LOGGING_DIRECTORY = "PKLog"
        private const val EMAIL_LOG_ZIP_FILE_NAME = "pkc_android_log.zip"
        private const val BUFFER_SIZE = 2048
        private const val MAX_NUMBER_LOGGING_SESSION = 3
        private const val LOG_BASE_NAME = "pkc_android_log_%s.txt"
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        private const val MAX_FILE_SIZE = (1024 * 1024 * 2).toLong()

        @Throws(IOException::class)
        private fun zip(files: ArrayList<String>, zipFile: String) {
            val dest = ZipOutputStream(BufferedOutputStream(
                    FileOutputStream(zipFile)))
            try {
                val data = ByteArray(BUFFER_SIZE)

                for (i in files.indices) {
                    val fi = FileInputStream(files[i])
                    val origin = BufferedInputStream(fi, BUFFER_SIZE)

                    try {
                        // The entry name is the text after the last '/', so "/…/PKLog/a.txt"
                        // becomes "a.txt".
                        val entry = ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1))
                        dest.putNextEntry(entry)
                        var count = origin.read(data, 0, BUFFER_SIZE)
                        while (count != -1) {
                            dest.write(data, 0, count)
                            count = origin.read(data, 0, BUFFER_SIZE)
                        }
                    } finally {
                        origin.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                dest.close()
            }

        }

        private var manager: PKLogger? = null
        private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault())

        /**
         * Created eagerly when the companion loads; getInstance returns this same object.
         */
        @JvmField val instance: PKLogger = PKLogger()
        @JvmStatic fun getInstance() = instance
    }

}
