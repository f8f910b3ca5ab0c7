/*
 * Callbacks from grid cells: a selection toggle, or opening an asset.
 */
package com.seltemex.petphotosaver.main.viewFiles

interface ViewFilesInterface {
    fun viewFilesAssetSelected()
    fun viewFilesAssetOpened(position: Int)
}
