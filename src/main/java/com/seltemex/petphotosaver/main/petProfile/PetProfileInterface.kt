/*
 * Callback a list row uses to report which pet profile was tapped.
 */
package com.seltemex.petphotosaver.main.petProfile

interface PetProfileInterface {
    fun petProfileSelected(petProfile: PetProfile)
}
