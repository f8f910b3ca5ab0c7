package com.seltemex.petphotosaver.main.petProfile

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.utils.Preferences

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Keeps the pet profiles in the drive file "Pet Photo Saver/Data/PPS_PROFILES.JSON": a JSON array of
 * profile objects (id, name, birth, avatar, gender, owner, images) as PetProfile.getProfileFromJson
 * reads them. An empty or missing file means no profiles. Image paths are stored relative to the
 * drive's root, e.g. "Backups/dog.jpg".
 *
 * Changes are read-modify-write on the file, one at a time on a background thread; the callbacks
 * and every change to PetProfileData run on the main thread. The PetProfile objects already in
 * PetProfileData are updated in place, because the lists on screen hold them.
 */
object PetProfileHelper {

    private const val TAG = "PetProfileHelper"

    private val mainHandler = Handler(Looper.getMainLooper())

    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, TAG).apply { isDaemon = true }
    }

    /**
     * Guards the file, so a load on the viewer's thread never overlaps a change.
     */
    private val fileLock = Any()

    /**
     * The profiles as read from the file, with the byte length the file had.
     */
    private class ProfileRecords(val profiles: JSONArray, val storedLength: Int)

    //Public______________________________________________________________________________________

    /**
     * Reads the profiles from the drive on the calling thread; PetProfileData is brought in step on
     * the main thread, ahead of anything the caller posts there afterwards. Throws IOException when
     * the file can't be read. Does nothing while the drive's folders are not set up.
     */
    fun loadPetProfilesSynchronously() {
        val loaded = ArrayList<PetProfile>()

        synchronized(fileLock) {
            val records = readProfileRecords() ?: run {
                Log.e(TAG, "Pet profile records are not available on the drive")
                return
            }

            for (i in 0 until records.profiles.length()) {
                val json = records.profiles.optJSONObject(i) ?: continue
                parseProfile(json)?.let { loaded.add(it) }
            }
        }

        Log.e(TAG, "Loaded ${loaded.size} pet profiles")
        runOnMainThread { applyLoadedProfiles(loaded) }
    }

    /**
     * Adds a profile with the next free id (the highest id plus one) and no images.
     */
    fun createProfileOnDrive(name: String, dateOfBirth: String?, gender: PetProfile.Gender, avatarBase64: String?, onDone: (Boolean) -> Unit) {
        val owner = Preferences.userEmailAddress

        worker.execute {
            var created: PetProfile? = null

            try {
                synchronized(fileLock) {
                    val records = requireProfileRecords()

                    val json = JSONObject()
                    json.put("id", nextProfileId(records.profiles))
                    json.put("name", name)
                    json.put("birth", dateOfBirth ?: "")
                    json.put("avatar", avatarBase64 ?: "")
                    json.put("gender", gender.name)
                    json.put("owner", owner)
                    json.put("images", JSONArray())

                    records.profiles.put(json)
                    writeProfileRecords(records)

                    created = parseProfile(json)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Creating pet profile $name failed: $e")
                created = null
            }

            val profile = created
            mainHandler.post {
                if (profile != null) {
                    PetProfileData.instance.updatePet(profile)
                }
                onDone(profile != null)
            }
        }
    }

    /**
     * Writes the profile's name, birth date, gender, avatar and owner over the stored ones; the
     * stored images stay. The caller updates PetProfileData when this succeeds.
     */
    fun editProfileOnDrive(profile: PetProfile, onDone: (Boolean) -> Unit) {
        val id = profile.id
        val name = profile.name
        val dateOfBirth = profile.dateOfBirth
        val gender = profile.gender
        val avatar = profile.avatarString ?: ""
        val owner = if (profile.owner.isNotEmpty()) profile.owner else Preferences.userEmailAddress
        val images = ArrayList(profile.images)

        worker.execute {
            var success = false

            try {
                synchronized(fileLock) {
                    val records = requireProfileRecords()

                    var json = findProfile(records.profiles, id)
                    if (json == null) {
                        // Not on the drive (any more): it is stored again, with its images.
                        json = JSONObject()
                        json.put("id", id)
                        val storedImages = JSONArray()
                        for (image in images) {
                            storedImages.put(toStoredPath(image))
                        }
                        json.put("images", storedImages)
                        records.profiles.put(json)
                    }

                    json.put("name", name)
                    json.put("birth", dateOfBirth)
                    json.put("avatar", avatar)
                    json.put("gender", gender.name)
                    json.put("owner", owner)

                    writeProfileRecords(records)
                    success = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Editing pet profile $id failed: $e")
            }

            mainHandler.post { onDone(success) }
        }
    }

    /**
     * Removes the profile from the drive and, when that succeeds, from PetProfileData. A profile
     * that is not on the drive counts as deleted.
     */
    fun deleteProfileOnDrive(id: Int, onDone: (Boolean) -> Unit) {
        worker.execute {
            var success = false

            try {
                synchronized(fileLock) {
                    val records = requireProfileRecords()

                    val index = indexOfProfile(records.profiles, id)
                    if (index >= 0) {
                        records.profiles.remove(index)
                        writeProfileRecords(records)
                    }
                    success = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Deleting pet profile $id failed: $e")
            }

            mainHandler.post {
                if (success) {
                    PetProfileData.instance.profiles.get(id)?.wasDeleted = true
                    PetProfileData.instance.removeProfile(id)
                }
                onDone(success)
            }
        }
    }

    /**
     * Adds the drive-relative paths to the profile's images; paths it already has are not added
     * twice.
     */
    fun addImagesToProfile(id: Int, paths: List<String>, onDone: () -> Unit) {
        val toAdd = ArrayList(paths)

        worker.execute {
            val images = changeImages(id) { stored ->
                val known = HashSet<String>()
                for (image in stored) {
                    known.add(comparablePath(image))
                }

                val result = ArrayList(stored)
                for (path in toAdd) {
                    val storedPath = toStoredPath(path)
                    if (known.add(comparablePath(storedPath))) {
                        result.add(storedPath)
                    }
                }
                result
            }

            mainHandler.post {
                if (images != null) {
                    PetProfileData.instance.profiles.get(id)?.images = images
                }
                onDone()
            }
        }
    }

    /**
     * Removes the drive-relative paths from the profile's images; null entries are skipped.
     */
    fun removeImagesFromProfile(id: Int, paths: List<String?>, onDone: () -> Unit) {
        val toRemove = HashSet<String>()
        for (path in paths) {
            if (path != null) {
                toRemove.add(comparablePath(toStoredPath(path)))
            }
        }

        worker.execute {
            val images = changeImages(id) { stored ->
                val result = ArrayList<String>()
                for (image in stored) {
                    if (!toRemove.contains(comparablePath(image))) {
                        result.add(image)
                    }
                }
                result
            }

            mainHandler.post {
                if (images != null) {
                    PetProfileData.instance.profiles.get(id)?.images = images
                }
                onDone()
            }
        }
    }

    //Private_____________________________________________________________________________________

    /**
     * Replaces the stored image list of profile id with change(stored list) and returns the new
     * list in the form PetProfile keeps in memory; null when the profile or the file isn't there
     * or the write fails.
     */
    private fun changeImages(id: Int, change: (List<String>) -> List<String>): ArrayList<String>? {
        try {
            synchronized(fileLock) {
                val records = requireProfileRecords()

                val json = findProfile(records.profiles, id) ?: run {
                    Log.e(TAG, "Pet profile $id is not on the drive")
                    return null
                }

                val stored = ArrayList<String>()
                val storedJson = json.optJSONArray("images")
                if (storedJson != null) {
                    for (i in 0 until storedJson.length()) {
                        stored.add(storedJson.optString(i))
                    }
                }

                val changed = change(stored)
                val changedJson = JSONArray()
                for (image in changed) {
                    changedJson.put(image)
                }
                json.put("images", changedJson)

                writeProfileRecords(records)

                return parseProfile(json)?.images
            }
        } catch (e: Exception) {
            Log.e(TAG, "Changing the images of pet profile $id failed: $e")
        }
        return null
    }

    /**
     * Brings PetProfileData in step with the profiles read from the drive. Runs on the main thread.
     */
    private fun applyLoadedProfiles(loaded: List<PetProfile>) {
        val data = PetProfileData.instance
        val loadedIds = HashSet<Int>()

        for (profile in loaded) {
            loadedIds.add(profile.id)
            val existing = data.profiles.get(profile.id)
            if (existing != null) {
                existing.owner = profile.owner
                existing.name = profile.name
                existing.avatarThumbnail = profile.avatarThumbnail
                existing.avatarString = profile.avatarString
                existing.dateOfBirth = profile.dateOfBirth
                existing.gender = profile.gender
                existing.breed = profile.breed
                existing.images = profile.images
                data.updatePet(existing)
            } else {
                data.updatePet(profile)
            }
        }

        // Profiles that are no longer on the drive go.
        val goneIds = ArrayList<Int>()
        for (i in 0 until data.profiles.size()) {
            val id = data.profiles.keyAt(i)
            if (!loadedIds.contains(id)) {
                goneIds.add(id)
            }
        }
        for (id in goneIds) {
            data.profiles.get(id)?.wasDeleted = true
            data.removeProfile(id)
        }
    }

    private fun parseProfile(json: JSONObject): PetProfile? {
        return try {
            PetProfile.getProfileFromJson(json)
        } catch (e: Exception) {
            Log.e(TAG, "Reading a pet profile failed: $e")
            null
        }
    }

    private fun recordsAsset(): PKC_USBAsset? {
        return PKC_FileSystem.getInstance().petProfileRecords
    }

    /**
     * Null when the drive's folders are not set up. Content that is not a JSON array counts as no
     * profiles.
     */
    @Throws(IOException::class)
    private fun readProfileRecords(): ProfileRecords? {
        val asset = recordsAsset() ?: return null

        val bytes = asset.inputStream.use { it.readBytes() }
        val text = String(bytes, Charsets.UTF_8)

        var profiles = JSONArray()
        if (text.isNotBlank()) {
            try {
                val value = JSONTokener(text).nextValue()
                if (value is JSONArray) {
                    profiles = value
                } else {
                    Log.e(TAG, "Pet profile records are not a JSON array; starting empty")
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Pet profile records can't be read; starting empty: $e")
            }
        }

        return ProfileRecords(profiles, bytes.size)
    }

    @Throws(IOException::class)
    private fun requireProfileRecords(): ProfileRecords {
        return readProfileRecords() ?: throw IOException("Pet profile records are not available on the drive")
    }

    /**
     * Replaces the file's content. A document opened for writing through SAF keeps any old bytes
     * past the new end, so shorter content is padded with spaces, which JSON ignores.
     */
    @Throws(IOException::class)
    private fun writeProfileRecords(records: ProfileRecords) {
        val asset = recordsAsset() ?: throw IOException("Pet profile records are not available on the drive")

        var text = records.profiles.toString()
        if (asset.safUri != null) {
            val length = text.toByteArray(Charsets.UTF_8).size
            if (length < records.storedLength) {
                text += " ".repeat(records.storedLength - length)
            }
        }

        if (!asset.writeData(text, false)) {
            throw IOException("Writing the pet profile records failed")
        }
    }

    private fun nextProfileId(profiles: JSONArray): Int {
        var maxId = 0
        for (i in 0 until profiles.length()) {
            val json = profiles.optJSONObject(i) ?: continue
            maxId = maxOf(maxId, json.optInt("id", 0))
        }
        return maxId + 1
    }

    private fun indexOfProfile(profiles: JSONArray, id: Int): Int {
        for (i in 0 until profiles.length()) {
            val json = profiles.optJSONObject(i) ?: continue
            if (json.has("id") && json.optInt("id", Int.MIN_VALUE) == id) {
                return i
            }
        }
        return -1
    }

    private fun findProfile(profiles: JSONArray, id: Int): JSONObject? {
        val index = indexOfProfile(profiles, id)
        return if (index >= 0) profiles.optJSONObject(index) else null
    }

    /**
     * The form an image path is stored in: relative to the drive's root and not URL-encoded. On
     * SAF the callers pass the encoded rest of the document Uri after the root's ("Backups%2Fdog.jpg")
     * and PetProfile keeps the whole Uri; on OTG both are already the plain relative path.
     */
    private fun toStoredPath(path: String): String {
        if (PKC_FileSystem.getInstance() !is PKC_SAF_FileSystem) {
            return path
        }

        var relative = path
        val rootPath = PKC_FileSystem.getInstance().rootDirectory?.filePath
        if (!rootPath.isNullOrEmpty() && relative.startsWith(rootPath)) {
            relative = relative.substring(rootPath.length)
        }

        return try {
            URLDecoder.decode(relative, "UTF-8")
        } catch (e: IllegalArgumentException) {
            Uri.decode(relative)
        }
    }

    /**
     * Stored paths are compared the way PetProfile reads them: URI-decoded.
     */
    private fun comparablePath(storedPath: String): String {
        return Uri.decode(storedPath)
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
