package com.seltemex.petphotosaver.main.viewFiles

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.utils.Tools

import java.util.ArrayList

class ViewFilesAdapter(private val assets: ArrayList<PKAsset>, private val viewFilesInterface: ViewFilesInterface): RecyclerView.Adapter<LargeThumbnailHolder>() {

    companion object {
        val TAG: String = ViewFilesAdapter::class.java.simpleName
    }

    var isSelecting = false
    /**
     * Square cells, as many per row as the current view type has columns. For example, a 1080 px
     * wide screen gives 360 px cells in the large grid. This is computed once, when the adapter is
     * created.
     */
    var cellSize = Tools.screenWidth / ViewerData.instance.columnsForViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LargeThumbnailHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_large_thumbnail_item, parent, false)

        val layoutParams = view.layoutParams
        layoutParams.width = cellSize
        layoutParams.height = cellSize

        return LargeThumbnailHolder(view, viewFilesInterface)
    }

    override fun onBindViewHolder(holder: LargeThumbnailHolder, position: Int) {
        val asset = assets[position]
        holder.bindAsset(asset)
    }

    override fun getItemCount(): Int {
        return assets.size
    }

    /**
     * Ids are positions, so they identify slots rather than assets.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every position is its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
