/*
 * The callback a photo grid cell uses to report which `AlbumPhoto` was tapped.
 */
package com.seltemex.petphotosaver.photoPicker

interface PhotoPickerInterface {
    fun photoWasSelected(photo: AlbumPhoto)
}
