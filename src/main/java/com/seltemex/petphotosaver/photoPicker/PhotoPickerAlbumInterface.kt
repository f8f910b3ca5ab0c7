/*
 * Callback an AlbumHolder invokes with the album whose row was tapped.
 */
package com.seltemex.petphotosaver.photoPicker

interface PhotoPickerAlbumInterface {

    fun albumWasSelected(album: Album)

}
