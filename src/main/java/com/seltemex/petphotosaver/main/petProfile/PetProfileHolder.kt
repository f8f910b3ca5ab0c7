/*
 * Shows one pet profile in a list row and reports taps on the row. bindPetProfile stores the
 * profile and fills in the image, name and photo count; onClick hands that stored profile to the
 * PetProfileInterface, so binding must happen before a tap.
 */
package com.seltemex.petphotosaver.main.petProfile

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.GlideApp

class PetProfileHolder(v: View, ppInterface: PetProfileInterface) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view = v

    private var petProfileInterface = ppInterface

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        petProfileInterface.petProfileSelected(petProfile!!)
    }

    internal var petProfile: PetProfile? = null


    internal fun bindPetProfile(profile: PetProfile) {
        this.petProfile = profile
        // A profile without a decoded avatar gets the static placeholder drawable instead of the
        // loading and error images.
        if (profile.avatarThumbnail != null) {
            GlideApp.with(itemView.context)
                .load(profile.avatarThumbnail)
                .centerCrop()
                .placeholder(R.drawable.loading_animation)
                .error(R.drawable.green_exclamation_alert)
                .into(view.findViewById<ImageView>(R.id.pet_image))
        }
        else
        {
            GlideApp.with(itemView.context)
                .load(R.drawable.pet_profile_placeholder)
                .into(view.findViewById<ImageView>(R.id.pet_image))
        }

        view.findViewById<TextView>(R.id.pet_name).text = profile.name
        // The count is the number of image paths, so a profile with three paths shows "3 photos".
        view.findViewById<TextView>(R.id.photo_count).text = profile.images.size.toString() + " photos"
    }
}
