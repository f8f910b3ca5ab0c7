/*
 * Feeds a list of AlbumPhoto items into a RecyclerView, creating one PhotoPickerHolder per cell
 * and passing taps to the PhotoPickerInterface. Each cell's height is forced to itemHeight, which
 * the photos fragment sets to a third of the screen width so that cells in its three-column grid
 * come out square.
 */
package com.seltemex.petphotosaver.photoPicker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.inflate

class PhotoPickerAdapter(private val photos: ArrayList<AlbumPhoto>, private val photoInterface: PhotoPickerInterface, private val itemHeight: Int) : RecyclerView.Adapter<PhotoPickerHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoPickerHolder {

        val view = parent.inflate(R.layout.recycler_view_photo_item, false)

        var params = view.layoutParams

        // For example, a screen 1080 pixels wide gives cells 360 pixels tall.
        params.height = itemHeight

        view.layoutParams = params

        return PhotoPickerHolder(view, photoInterface)
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    override fun onBindViewHolder(holder: PhotoPickerHolder, position: Int) {
        val photo = photos[position]
        holder.bindPhoto(photo)

    }
}
