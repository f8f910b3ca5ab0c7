/*
 * Reads and writes the user's account details, backup settings and feature flags in a private
 * SharedPreferences file named "PetPhotoSaver", with the avatar kept in a separate "avatar" file.
 * It also keeps two append-only text files in app storage, one of restored album names and one of
 * drives backed up to. Every member looks up the preferences through PetPhotoSaver.getContext() on
 * each call, so that context must exist before any member is used. No state is held in the object;
 * writes go through apply(), which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.seltemex.petphotosaver.utils

import android.content.Context
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Holds only a companion object, so every member is reached as Preferences.x without an instance.
 */
class Preferences {
    companion object {
        val userEmailAddress: String
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                // getString is typed nullable on the Kotlin side, so the elvis keeps the property
                // non-null; a missing key gives an empty string, as in the other string getters.
                return settings.getString("emailAddress", "") ?: ""
            }

        val userPassword: String
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("password", "") ?: ""
            }

        val userFirstName: String
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("firstName", "") ?: ""
            }

        val userLastName: String
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("lastName", "") ?: ""
            }

        val avatar: String
            get() {
                // The avatar lives in its own preferences file named "avatar", not in
                // "PetPhotoSaver", so only setAvatar writes it and signOutUser leaves it in place.
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("avatar", Context.MODE_PRIVATE)
                return settings.getString("avatar", "") ?: ""
            }

        val userToken: String
            get() {
                val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("token", "") ?: ""
            }

        val osPlayerId : String
            get(){
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("osPlayerId", "") ?: ""
            }

        val isUserSignedIn: Boolean
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getBoolean("signedIn", false)
            }

        val userViewedIntroScreens: Boolean
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getBoolean("viewedIntroScreens", false)
            }

        /**
         * The type is stored as the single boolean "backupOverSAF": true reads back as SAF, and
         * false or an absent key reads back as OTG, so OTG is the default.
         */
        val backupType: BackupType
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return if(settings.getBoolean("backupOverSAF", false)) {
                    BackupType.SAF
                } else {
                    BackupType.OTG
                }
            }

        /**
         * Reads the "isAllUsbUnlocked" key written by setIsAllUsbPurchased, and is false until
         * that has been called.
         */
        val iAllUsbPurchased:Boolean
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getBoolean("isAllUsbUnlocked", false)!!
            }

        fun getDefaultSupportedBackupType(): Constants.DefaultSupportedBackupType {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            // The value is the enum's toString() text written by setDefaultSupportedBackupType;
            // when the key is absent, PKUNKNOWN's text is passed in, so the conversion always
            // receives an enum name.
            return Constants.DefaultSupportedBackupType.toDefaultSupportedBackupType(settings.getString("defaultSupportedBackupType", Constants.DefaultSupportedBackupType.PKUNKNOWN.toString())!!)
        }

        /**
         * Gives an empty string, not null, both when no URI was ever set and after
         * setPersistableUri(null), because putting a null string removes the key.
         */
        val persistableUri: String?
            get() {
                val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getString("URI", "")
            }

        /**
         * The file is read again on each access, so entries appended by saveRestoredAlbum show up
         * at once, lowercased, one per line and in write order.
         */
        val restoredAlbums: ArrayList<String>
            get() = getArrayListForFile("restoredAlbums.txt")

        val drivesBackedUpTo: ArrayList<String>
            get() = getArrayListForFile("devices.txt")

        var isDisplayLabelsEnabled:Boolean
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)

                return settings.getBoolean("isDisplayLabelsEnabled", false)
            }
            set(b:Boolean) {
                val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putBoolean("isDisplayLabelsEnabled", b)
                editor.apply()
            }

        /**
         * The stored offset defaults to 1.0f until the setter is used.
         */
        var thresholdOffset:Float
            get() {
                val settings = PetPhotoSaver.getContext()
                    .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)

                return settings.getFloat("thresholdOffset", 1.0f)
            }
            set(t:Float) {
                val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putFloat("thresholdOffset", t)
                editor.apply()
            }

        /**
         * Epoch milliseconds written by updateLastBackupDate; 0 means no backup was ever recorded,
         * which Tools.daysSinceLastBackup reports as -1.
         */
        val lastBackupDate: Long
            get() {
                val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
                return settings.getLong("lastBackupDate", 0L)
            }

        /**
         * Only SAF stores true; any other BackupType stores false, which the backupType getter
         * reads back as OTG.
         */
        fun setBackupType(backupType: BackupType) {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("backupOverSAF", backupType == BackupType.SAF)
            editor.apply()
        }

        fun setDefaultSupportedBackupType(backupType: Constants.DefaultSupportedBackupType) {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            settings.edit().putString("defaultSupportedBackupType", backupType.toString()).apply()
        }

        fun setPersistableUri(uri: String?) {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            settings.edit().putString("URI", uri).apply()
        }

        fun setUserEmailAddress(email: String) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString("emailAddress", email)
            editor.apply()
        }

        fun setUserPassword(password: String) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            // The server checks the password: the phone keeps none, and drops one kept before.
            editor.remove("password")
            editor.apply()
        }

        fun setUserFirstName(name: String) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString("firstName", name)
            editor.apply()
        }

        fun setUserLastName(name: String) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString("lastName", name)
            editor.apply()
        }

        fun setAvatar(avatar: String) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("avatar", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString("avatar", avatar)
            editor.apply()
        }

        fun setUserToken(token: String) {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            settings.edit().putString("token", token).apply()
        }

        fun setUserSignedIn(signedIn: Boolean) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("signedIn", signedIn)
            editor.apply()
        }

        fun setUserViewedIntroScreens(viewedIntroScreens: Boolean) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("viewedIntroScreens", viewedIntroScreens)
            editor.apply()
        }

        /**
         * Only the email, password, first and last names and the signed-in flag are reset; the
         * token, avatar, player id and backup settings stay as stored. Each setter runs its own
         * apply(), and setUserPassword removes the key rather than storing an empty string.
         */
        fun signOutUser() {
            setUserEmailAddress("")
            setUserPassword("")
            setUserFirstName("")
            setUserLastName("")
            setUserSignedIn(false)
        }

        fun saveOSPlayerId(id : String) {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            settings.edit().putString("osPlayerId",id).apply()
        }

        fun setIsAllUsbPurchased(isAllUsbPurchased:Boolean?) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            // A null argument throws NullPointerException here, before anything is written.
            editor.putBoolean("isAllUsbUnlocked", isAllUsbPurchased!!)
            editor.apply()
        }

        fun saveRestoredAlbum(albumName: String) {
            writeDataToFile(albumName, "restoredAlbums.txt")
        }

        fun saveDrive(drive: String) {
            writeDataToFile(drive, "devices.txt")
        }

        /**
         * MODE_APPEND adds one line per call, lowercased in the default locale and ended with
         * "\r\n", and never removes earlier lines, so saving the same name twice leaves two
         * entries. If opening or writing raises an IOException, nothing is added and the caller is
         * not told.
         */
        private fun writeDataToFile(data: String, fileName: String) {
            var outputStreamWriter: OutputStreamWriter? = null
            try {
                outputStreamWriter = OutputStreamWriter(
                    PetPhotoSaver.getContext().openFileOutput(
                        fileName,
                        Context.MODE_APPEND
                    )
                )
                outputStreamWriter.write(data.lowercase(Locale.getDefault()) + "\r\n")
                outputStreamWriter.close()
            } catch (e: IOException) {
            } finally {
                try {
                    // Covers the case where write threw before the close in the try block; a
                    // second close of an already closed writer has no effect.
                    outputStreamWriter?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Opening a file that was never written throws FileNotFoundException, which is an
         * IOException, so the result is then an empty list. readLine drops the "\r\n" ending, so
         * saveDrive("MyUSB") followed by a read gives ["myusb"].
         */
        private fun getArrayListForFile(fileName: String): ArrayList<String> {
            var inputStream: InputStream? = null
            var inputStreamReader: InputStreamReader? = null
            var bufferedReader: BufferedReader? = null
            val arrayList = ArrayList<String>()

            try {
                inputStream = PetPhotoSaver.getContext().openFileInput(fileName)

                if (inputStream != null) {
                    inputStreamReader = InputStreamReader(inputStream)
                    bufferedReader = BufferedReader(inputStreamReader)

                    var line: String? = bufferedReader.readLine()

                    while (line != null) {
                        // Lowercasing again keeps the entries consistent even for lines not
                        // written through writeDataToFile.
                        arrayList.add(line.lowercase(Locale.getDefault()))

                        line = bufferedReader.readLine()
                    }
                }
            } catch (e: IOException) {
            } finally {
                try {
                    inputStream?.close()
                    inputStreamReader?.close()
                    bufferedReader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return arrayList
        }

        /**
         * Stores the current wall-clock time, which daysSinceLastBackup compares against.
         */
        fun updateLastBackupDate() {
            val settings = PetPhotoSaver.getContext().getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putLong("lastBackupDate", System.currentTimeMillis())
            editor.apply()
        }

        fun isPhotosEnabled() : Boolean {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            // Photo backup counts as enabled until setPhotosEnabled stores false.
            return settings.getBoolean("backupPhotos", true)
        }

        fun setPhotosEnabled(enabled:Boolean) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("backupPhotos", enabled)
            editor.apply()
        }

        fun isVideoEnabled() : Boolean {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)

            // Video backup also defaults to enabled when the key has never been written.
            return settings.getBoolean("backupVideos", true)
        }

        fun setVideoEnabled(enabled:Boolean) {
            val settings = PetPhotoSaver.getContext()
                .getSharedPreferences("PetPhotoSaver", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("backupVideos", enabled)
            editor.apply()
        }
    }
}
