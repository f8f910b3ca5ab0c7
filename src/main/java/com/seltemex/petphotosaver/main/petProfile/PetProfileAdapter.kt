package com.seltemex.petphotosaver.main.petProfile

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R

/**
 * The list passed in is stored, not copied. Later changes to it show only after the adapter is
 * notified.
 */
class PetProfileAdapter(private val petProfiles: ArrayList<PetProfile>, private val petProfileInterface: PetProfileInterface) : RecyclerView.Adapter<PetProfileHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PetProfileHolder {
        /** Inflate your layout and pass it to view holder*/
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.recylclerview_pet_profile, parent, false)

        return PetProfileHolder(v, petProfileInterface)
    }


    /**
     * position is the adapter position and indexes straight into petProfiles.
     */
    override fun onBindViewHolder(holder: PetProfileHolder, position: Int) {
        /* Bind the pet profile at this position to the view holder*/
        holder.bindPetProfile(petProfiles[position])
    }

    override fun getItemCount(): Int {
        return petProfiles.size
    }
}
