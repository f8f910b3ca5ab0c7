/*
 * Binds one backup asset to a square grid cell, showing its selection state through the check
 * button and green overlay, a play icon for videos, and a 224 by 224 center-cropped Glide
 * thumbnail. A tap on the cell either toggles selection, when isUserSelectingPhotos() reports
 * selecting mode, or reports the holder's adapter position as opened through ViewFilesInterface.
 * The selection flag is kept on the PKAsset itself, so a recycled holder restores it on the next
 * bindAsset. bindAsset must run before any cell tap, because onClick dereferences the stored asset
 * with !!.
 */
package com.seltemex.petphotosaver.main.viewFiles

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.viewFiles.fragment.isUserSelectingPhotos
import com.seltemex.petphotosaver.utils.GlideApp

/**
 * The holder registers itself in init as the click listener of the whole cell.
 */
class LargeThumbnailHolder(v: View, viewFilesInterface: ViewFilesInterface): RecyclerView.ViewHolder(v), View.OnClickListener {

    companion object {
        val TAG: String = LargeThumbnailHolder::class.java.simpleName
    }

    private var view: View = v
    /**
     * Null until the first bindAsset; it is replaced each time the recycled holder is bound to
     * another asset.
     */
    private var asset: PKAsset? = null
    private var viewFilesInterface: ViewFilesInterface = viewFilesInterface

    init {
        v.setOnClickListener(this)
    }

    fun bindAsset(asset: PKAsset) {

        this.asset = asset
        // GONE views take no clicks, so while an asset is unselected its check button is hidden
        // and its listener below can in practice only turn selection off.
        if (asset.selected) {
            view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.VISIBLE
            view.findViewById<View>(R.id.green_overlay).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.GONE
            view.findViewById<View>(R.id.green_overlay).visibility = View.GONE
        }

        view.findViewById<ImageView>(R.id.play_icon).visibility = if (asset.assetType == PKAsset.PKAssetType.kAssetVideo) View.VISIBLE else View.GONE

        // A new listener is set on every bind and replaces the previous one, so it acts on the
        // asset of this binding and not on one from an earlier binding.
        view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View) {
                asset.selected = !asset.selected
                viewFilesInterface.viewFilesAssetSelected()
                if (asset.selected) {
                    view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.green_overlay).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.GONE
                    view.findViewById<View>(R.id.green_overlay).visibility = View.GONE
                }
            }
        })

        // USB assets show thumbnailUrl, which ViewFilesLoader fills with the file's own path or
        // the path of a matching thumbnail file; other assets use url.
        var url = asset.url
        if (asset is PKC_USBAsset) {
            url = asset.thumbnailUrl
        }
        if (url != null) {
            // The decode size stays 224 by 224 whatever the adapter's cellSize is, and centerCrop
            // fills the square cell.
            GlideApp.with(itemView.context)
                .load(url)
                .override(224, 224)
                .centerCrop()
                .placeholder(R.drawable.loading_animation)
                .error(R.drawable.green_exclamation_alert)
                .into(view.findViewById<ImageView>(R.id.recyclerView_largeThumbnail_thumbnail))
        } else {
            // With no URL, the pending Glide request is cleared and the image blanked, so a
            // recycled cell neither keeps the previous asset's thumbnail nor receives it late.
            GlideApp.with(itemView.context)
                .clear(view.findViewById<ImageView>(R.id.recyclerView_largeThumbnail_thumbnail))
            view.findViewById<ImageView>(R.id.recyclerView_largeThumbnail_thumbnail).setImageDrawable(null)
        }
    }

    override fun onClick(v: View) {
        if (isUserSelectingPhotos()) {
            asset!!.selected = !asset!!.selected
            if (asset!!.selected) {
                view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.VISIBLE
                view.findViewById<View>(R.id.green_overlay).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageButton>(R.id.recyclerView_largeThumbnail_check).visibility = View.GONE
                view.findViewById<View>(R.id.green_overlay).visibility = View.GONE
            }
            // Listeners are told after the overlay is updated, so they can recount selected assets
            // from the list.
            viewFilesInterface.viewFilesAssetSelected()
        } else {
            // adapterPosition is the index in the list the adapter shows, which is what the
            // listener receives.
            viewFilesInterface.viewFilesAssetOpened(adapterPosition)
        }
    }
}
