/*
 * Feeds the list of albums into a RecyclerView, one AlbumHolder per row, and passes taps on to the
 * PhotoPickerAlbumInterface.
 */
package com.seltemex.petphotosaver.photoPicker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.inflate

class PhotoPickerAlbumAdapter(private val albums: ArrayList<Album>, private val photoPickerAlbumInterface: PhotoPickerAlbumInterface) : RecyclerView.Adapter<AlbumHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {

        val view = parent.inflate(R.layout.recycler_view_album_item, false)

        val params = view.layoutParams

        // Each row gets a sixth of the list's current height, so about six rows fill the view; for
        // example, a list 1800 pixels tall gives rows 300 pixels tall.
        params.height = (parent.getHeight() / 6.0).toInt()

        view.setLayoutParams(params)

        return AlbumHolder(view, photoPickerAlbumInterface)
    }

    override fun getItemCount(): Int {
        return albums.size
    }

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
        val album = albums[position]
        holder.bindAlbum(album)

    }
}
