/*
 * Callback that receives the full list of albums once a photo load has finished.
 */
package com.seltemex.petphotosaver.photoPicker

interface LoadPhotosInterface {

    fun loadWasCompleted(albums : ArrayList<Album>)

}
