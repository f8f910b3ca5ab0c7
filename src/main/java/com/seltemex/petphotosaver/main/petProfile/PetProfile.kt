/*
 * Builds PetProfile objects from JSON records and holds each pet's fields, including a decoded
 * avatar bitmap and a list of image paths. getProfileFromJson reads each optional key with a
 * default, decodes the avatar through BitmapTools and rewrites image paths according to which
 * PKC_FileSystem instance is current, so that file system must be set up before parsing.
 */
package com.seltemex.petphotosaver.main.petProfile

import android.graphics.Bitmap
import android.net.Uri

import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem
import com.seltemex.petphotosaver.utils.BitmapTools

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class PetProfile(val id : Int, var owner: String, var name: String, var avatarThumbnail: Bitmap?, var avatarString: String?, var dateOfBirth: String, var gender: Gender, var breed: String, var images: ArrayList<String>) {
    var wasDeleted = false

    enum class Gender {
        male,
        female,
        unknown
    }

    companion object {
        @Throws(UnsupportedEncodingException::class)
        fun getProfileFromJson(jsonProfile: JSONObject): PetProfile? {

            try {
                // Only id is read without a has() check; a missing or non-numeric id throws
                // JSONException, which the catch below turns into a null return.
                var id: Int = jsonProfile.getInt("id")
                var name: String = ""
                var dob: String = ""
                var avatarThumbnail: Bitmap? = null
                var avatarString: String? = null
                // Male is the default only when the gender key is absent.
                var gender: Gender = Gender.male
                var owner: String = ""
                var images: ArrayList<String> = ArrayList()

                if (jsonProfile.has("name")) {
                     name = jsonProfile.getString("name")
                }
                if (jsonProfile.has("birth")) {
                    dob = jsonProfile.getString("birth")
                }
                if (jsonProfile.has("avatar")) {
                    avatarString = jsonProfile.getString("avatar")
                    // An empty avatar string is kept as it is and leaves avatarThumbnail null, so
                    // the list row shows its placeholder image.
                    if (avatarString.isNotEmpty()) {
                        // Strip the data URI prefixes before decoding the base64 image
                        avatarString = avatarString.replace("data:image/png;base64", "")
                                .replace("data:image/jpg;base64", "")
                                .replace("data:image/jpeg;base64", "")

                        avatarThumbnail = BitmapTools.decodeBase64(avatarString)
                    }
                }
                if (jsonProfile.has("gender")) {
                    // A Gender name maps to that gender; any other value maps to female.
                    gender = Gender.values().firstOrNull { it.name == jsonProfile.getString("gender") } ?: Gender.female
                }

                if (jsonProfile.has("owner")) {
                    owner = jsonProfile.getString("owner")
                }

                if (jsonProfile.has("images")) {
                    // A present images value that is not an array throws JSONException here, so
                    // the whole profile comes back null rather than a profile without images.
                    var imagesJson = jsonProfile.getJSONArray("images")
                    for (i in 0 until imagesJson.length()) {

                        // Each path is URI-decoded first. On SAF it is then URI-encoded as a
                        // whole as in document Uris, so "/" becomes "%2F" and a space "%20",
                        // and the root directory path is prefixed.
                        var imagePath = Uri.decode(imagesJson.optString(i))
                        // For example the stored entry "a%20b/c.jpg" decodes to "a b/c.jpg"; on
                        // SAF it becomes the root path followed by "a%20b%2Fc.jpg", otherwise it
                        // stays "a b/c.jpg".
                        if (PKC_FileSystem.getInstance() is PKC_SAF_FileSystem) {
                            imagePath = PKC_FileSystem.getInstance().rootDirectory.filePath + Uri.encode(imagePath)
                        }
                        images.add(imagePath)
                    }
                }

                // Breed is never read from JSON and is always empty here.
                return PetProfile(id, owner, name, avatarThumbnail, avatarString, dob, gender, "", images)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }
}
