/*
 * Shows one `AlbumPhoto` in a grid cell and reports taps on the whole cell. The `init` block makes
 * the holder the item view's click listener. `bindPhoto` stores the photo that `onClick` passes on
 * to the `PhotoPickerInterface`, loads its thumbnail and shows or hides the selection overlay.
 */
package com.seltemex.petphotosaver.photoPicker

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.GlideApp

class PhotoPickerHolder(v: View, photoInterface: PhotoPickerInterface) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private val view: View = v
    private val photoPickerInterface: PhotoPickerInterface = photoInterface
    private var albumPhoto: AlbumPhoto? = null
    override fun onClick(v: View) {
        // `bindPhoto` must run before any click, because `albumPhoto!!` throws while the holder is
        // unbound.
        photoPickerInterface.photoWasSelected(albumPhoto!!)
    }

    fun bindPhoto(albumPhoto: AlbumPhoto) {
        this.albumPhoto = albumPhoto
        val playIcon = view.findViewById<ImageView>(R.id.playIcon)
        playIcon.visibility = View.GONE
        // The thumbnail is decoded at 300 by 300 and center-cropped, whatever the cell width is.
        GlideApp.with(itemView.context)
            .load(albumPhoto.uri)
            .centerCrop()
            .override(300, 300)
            .into(view.findViewById<ImageView>(R.id.imageThumbnail))
        val imageLayout = view.findViewById<ConstraintLayout>(R.id.selectedView)
        // Both branches are needed because holders are recycled; without the else, a reused cell
        // would keep the previous photo's overlay.
        if (albumPhoto.isSelected) {
            imageLayout.visibility = View.VISIBLE
        } else {
            imageLayout.visibility = View.GONE
        }
    }

    init {
        v.setOnClickListener(this)
    }
}
