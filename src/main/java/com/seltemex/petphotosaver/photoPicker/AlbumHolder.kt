/*
 * Binds one album row of a RecyclerView and reports a tap on the row to the
 * PhotoPickerAlbumInterface given at construction. The row shows a thumbnail from the album's
 * first photo, the album name and the photo count. The holder keeps the last bound album so the
 * click listener knows which one to report.
 */
package com.seltemex.petphotosaver.photoPicker

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.GlideApp

@SuppressLint("CheckResult")
class AlbumHolder(v : View, aInterface: PhotoPickerAlbumInterface) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private var album : Album? = null
    private val albumInterface = aInterface

    init{
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Requires bindAlbum to have run first, since album starts out null.
        albumInterface.albumWasSelected(album!!)
    }

    fun bindAlbum(album: Album) {
        this.album = album

        // An empty album skips the image load entirely.
        if(album.photos.size > 0) {
            val uri = album.photos.first().uri

            GlideApp.with(itemView.context)
                    .load(uri)
                    .centerCrop()
                    .override(300,300)
                    .into(view.findViewById<ImageView>(R.id.albumThumbnail))
        }

        val albumName = view.findViewById<TextView>(R.id.albumName)
        albumName.text = album.name

        val albumPhotoCount = view.findViewById<TextView>(R.id.albumPhotoCount)
        albumPhotoCount.text = album.photos.size.toString()
    }

}
