/*
 * Holds one shared list of viewer assets and the chosen layout, reached through the single
 * instance in the companion object. Callers set viewType, and columnsForViewType and
 * viewerCellWidth are worked out from it on each read. Selection is kept on each PKAsset's own
 * selected flag, so selectedCount and selectedAssets scan the whole list every time they are read.
 */
package com.seltemex.petphotosaver.main.viewFiles

import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.utils.Tools

class ViewerData
{
    enum class ViewType
    {
        LARGE_GRID,
        SMALL_GRID,
        CAROUSEL
    }

    var assets: ArrayList<PKAsset> = ArrayList()
    var viewType: ViewType = ViewType.LARGE_GRID

    // Read once when the object is built, so later changes to Tools.screenWidth do not change
    // viewerCellWidth.
    private val screenWidth: Int = Tools.screenWidth
    val columnsForViewType: Int
        get() = when (viewType) {
            ViewType.SMALL_GRID -> 6
            ViewType.LARGE_GRID,
            ViewType.CAROUSEL -> 3
        }
    val selectedCount: Int
        get() {
            var returnSelectedCount = 0
            for(asset in assets)
            {
                returnSelectedCount += if(asset.selected) 1 else 0
            }

            return returnSelectedCount
        }
    val viewerCellWidth: Int
        get() = when(viewType)
        {
            // Integer division drops the remainder: a width of 1080 gives 180 here and 360 for the
            // other two types.
            ViewType.SMALL_GRID -> screenWidth/6
            ViewType.LARGE_GRID -> screenWidth/3
            ViewType.CAROUSEL -> screenWidth/3
        }

    companion object {

        @JvmField val instance = ViewerData()
        @JvmStatic fun getInstance() = instance
    }

    fun reset()
    {
        assets.clear()
    }

    fun setAllAssetsSelected(selected: Boolean)
    {
        for(asset in assets)
        {
            asset.selected = selected
        }
    }

    // A new list is built on each read, so a caller can remove items from assets while looping
    // over it.
    val selectedAssets: ArrayList<PKAsset> get()
    {
        val returnArray = ArrayList<PKAsset>()
        for(asset in assets)
        {
            if(asset.selected)
            {
                returnArray.add(asset)
            }

        }
        return returnArray
    }

    fun deleteAsset(asset: PKAsset)
    {
        assets.remove(asset)
    }
}
