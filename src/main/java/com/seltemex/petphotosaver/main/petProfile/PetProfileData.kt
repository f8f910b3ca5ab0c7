/*
 * Keeps one shared, in-memory set of pet profiles keyed by id, plus the profile currently
 * selected. updatePet and reset keep selectedProfile in step with the map, while
 * setImagesForProfile swaps in a new image list for a stored profile.
 */
package com.seltemex.petphotosaver.main.petProfile

import android.util.SparseArray

import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem

class PetProfileData {
    enum class PetProfileViewType {
        LARGE_GRID,
        SMALL_GRID
    }

    companion object {
        @JvmField val instance = PetProfileData()
        @JvmStatic fun getInstance() = instance
    }

    var selectedProfile: PetProfile? = null
    var profiles: SparseArray<PetProfile> = SparseArray()

    fun reset() {
        profiles.clear()
        selectedProfile = null
    }

    fun updatePet(petProfile: PetProfile) {

        profiles.put(petProfile.id, petProfile)

        // Replacing the selected profile too keeps selectedProfile pointing at the newest object
        // for that id instead of an older copy.
        if (selectedProfile?.id == petProfile.id) {
            selectedProfile = petProfile
        }
    }

    fun removeProfile(id: Int) {
        profiles.remove(id)
    }

    fun setImagesForProfile(images: ArrayList<String>, id: Int?) {
        if (id != null) {
            // A null id or an id not in profiles makes the call do nothing.
            if (profiles.get(id) != null) {
                val imagesPathList = ArrayList<String>()
                for (image in images) {
                    var imagePath = image
                    // On the SAF file system paths are relative to the root directory
                    if (PKC_FileSystem.getInstance() is PKC_SAF_FileSystem) {
                        // Unlike getProfileFromJson, the path is appended as given, with no URI
                        // decoding or encoding.
                        imagePath = PKC_FileSystem.getInstance().rootDirectory.filePath + imagePath
                    }
                    imagesPathList.add(imagePath)
                }

                profiles.get(id).images = imagesPathList
            }
        }
    }


}
