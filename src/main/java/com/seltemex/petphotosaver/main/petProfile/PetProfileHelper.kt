package com.seltemex.petphotosaver.main.petProfile

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.utils.Preferences

import java.io.IOException
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the pet profiles in the drive file "Pet Photo Saver/Data/PPS_PROFILES.JSON": a JSON array of
 * the profile objects PetProfile.getProfileFromJson reads (id, name, birth, avatar, gender, owner,
 * images); an empty file means no profiles. Image paths are stored relative to the drive's root and
 * not URL-encoded, e.g. "Backups/dog 1.jpg".
 *
 * Changes run one at a time on a background thread; PetProfileData is changed and the callbacks
 * run on the main thread.
 */
object PetProfileHelper {

    private const val TAG = "PetProfileHelper"

    private val mainHandler = Handler(Looper.getMainLooper())

    private val worker = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    /**
     * Reads the profiles on the calling thread (throws when the file can't be read) and puts them in
     * PetProfileData on the main thread, ahead of anything the caller posts there afterwards.
     */
    fun loadPetProfilesSynchronously() {
        val profiles = ArrayList<PetProfile>()
        synchronized(this) {
            val json = readProfiles()
            for (i in 0 until json.length()) {
                PetProfile.getProfileFromJson(json.getJSONObject(i))?.let { profiles.add(it) }
            }
        }
        mainHandler.post {
            PetProfileData.instance.profiles.clear()
            for (profile in profiles) PetProfileData.instance.updatePet(profile)
        }
    }

    /**
     * Adds a profile with the next free id and no images.
     */
    fun createProfileOnDrive(name: String, dateOfBirth: String?, gender: PetProfile.Gender, avatarBase64: String?, onDone: (Boolean) -> Unit) {
        val owner = Preferences.userEmailAddress
        change(onDone) { profiles ->
            var id = 1
            for (i in 0 until profiles.length()) id = maxOf(id, profiles.getJSONObject(i).optInt("id") + 1)
            val json = JSONObject().put("id", id).put("name", name).put("birth", dateOfBirth ?: "")
                    .put("avatar", avatarBase64 ?: "").put("gender", gender.name).put("owner", owner)
                    .put("images", JSONArray())
            profiles.put(json)
            val profile = PetProfile.getProfileFromJson(json)!!
            return@change { PetProfileData.instance.updatePet(profile) }
        }
    }

    /**
     * Writes the profile's name, birth date, gender and avatar over the stored ones. The caller
     * updates PetProfileData.
     */
    fun editProfileOnDrive(profile: PetProfile, onDone: (Boolean) -> Unit) {
        val name = profile.name
        val dateOfBirth = profile.dateOfBirth
        val gender = profile.gender.name
        val avatar = profile.avatarString ?: ""
        change(onDone) { profiles ->
            val json = profiles.getJSONObject(indexOf(profiles, profile.id) ?: return@change null)
            json.put("name", name).put("birth", dateOfBirth).put("gender", gender).put("avatar", avatar)
            return@change {}
        }
    }

    fun deleteProfileOnDrive(id: Int, onDone: (Boolean) -> Unit) {
        change(onDone) { profiles ->
            profiles.remove(indexOf(profiles, id) ?: return@change null)
            return@change { PetProfileData.instance.removeProfile(id) }
        }
    }

    /**
     * paths are drive-relative as the callers build them (URI-encoded on SAF); ones the profile
     * already has are not added again.
     */
    fun addImagesToProfile(id: Int, paths: List<String>, onDone: () -> Unit) {
        val added = paths.map { Uri.decode(it) }
        changeImages(id, onDone) { images -> (images + added).distinct() }
    }

    fun removeImagesFromProfile(id: Int, paths: List<String?>, onDone: () -> Unit) {
        val removed = paths.filterNotNull().map { Uri.decode(it) }
        changeImages(id, onDone) { images -> images - removed }
    }

    //Private_____________________________________________________________________________________

    /**
     * The in-memory profile gets the image paths as PetProfile reads them back, in place: the lists
     * on screen hold that object.
     */
    private fun changeImages(id: Int, onDone: () -> Unit, newImages: (List<String>) -> List<String>) {
        change({ onDone() }) { profiles ->
            val json = profiles.getJSONObject(indexOf(profiles, id) ?: return@change null)
            val stored = json.optJSONArray("images") ?: JSONArray()
            val images = (0 until stored.length()).map { Uri.decode(stored.getString(it)) }
            json.put("images", JSONArray(newImages(images)))
            val read = PetProfile.getProfileFromJson(json)!!.images
            return@change { PetProfileData.instance.profiles.get(id)?.images = read }
        }
    }

    /**
     * Reads the profiles, lets edit change them, and writes them back unless edit returns null (it
     * found nothing to change). Then, on the main thread, runs what edit returned and onDone(true),
     * or onDone(false).
     */
    private fun change(onDone: (Boolean) -> Unit, edit: (JSONArray) -> (() -> Unit)?) {
        worker.execute {
            val done = try {
                synchronized(this) {
                    val profiles = readProfiles()
                    edit(profiles)?.also {
                        if (!records().writeData(profiles.toString(), false)) throw IOException("Writing the pet profiles failed")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Changing the pet profiles failed: $e")
                null
            }
            mainHandler.post {
                done?.invoke()
                onDone(done != null)
            }
        }
    }

    private fun records() = PKC_FileSystem.getInstance().petProfileRecords
            ?: throw IOException("The drive's pet profile file is not set up")

    private fun readProfiles(): JSONArray {
        val text = records().inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        return if (text.isBlank()) JSONArray() else JSONArray(text)
    }

    private fun indexOf(profiles: JSONArray, id: Int): Int? =
            (0 until profiles.length()).firstOrNull { profiles.getJSONObject(it).optInt("id") == id }
}
