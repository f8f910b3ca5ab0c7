/*
 * Shows the drive's photos as a three-column grid of thumbnails and handles taps on them. `initUI`
 * builds the album from `driveAlbum` and passes its photos to `PhotoPickerAdapter`, with this
 * fragment as the click callback and a cell width of one third of the screen. Each tap comes back
 * through `photoWasSelected`. The hosting activity's `maxSelectionCount` then picks the mode:
 * above one, the tap toggles the photo's selection; otherwise the photo goes straight to UCrop for
 * a square crop.
 */
package com.seltemex.petphotosaver.photoPicker

import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.yalantis.ucrop.UCrop
import java.io.File

class PhotoPickerDriveFragment : BaseFragment(), PhotoPickerInterface {
    private lateinit var album: Album
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PhotoPickerAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_drive_photo_picker, container, false)
        initUI(view)
        return view
    }

    /**
     * The activity must be attached here, because `activity!!` throws otherwise. The cell width is
     * the screen width divided by the span count, so a 1080 px wide screen gives 360 px cells.
     */
    private fun initUI(view: View) {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        album = driveAlbum
        recyclerView = view.findViewById(R.id.recyclerView)
        gridLayoutManager = GridLayoutManager(context, 3)
        recyclerView.layoutManager = gridLayoutManager
        // The adapter holds the album's own list, so toggling `isSelected` on a photo later
        // changes what the adapter draws.
        adapter = PhotoPickerAdapter(album.photos, this, screenWidth / 3)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun photoWasSelected(photo: AlbumPhoto) {
        val activity = activity as PhotoPickerActivity
        // A limit of one or less means single selection, so the tap crops at once and no selected
        // state is kept.
        if (activity.maxSelectionCount > 1) {
            photo.isSelected = !photo.isSelected
            adapter.notifyDataSetChanged()
            val parentFragment = parentFragment
            if (parentFragment is PhotoPickerAlbumsFragment) {
                // The parent's counter is refreshed only when this fragment sits inside
                // `PhotoPickerAlbumsFragment`.
                parentFragment.updateSelectedCount()
            }
        } else {
            if (this.activity != null) {
                // The millisecond timestamp gives each crop its own output file in the cache
                // directory.
                val cropFile = File(activity.cacheDir, "croppedImage " + System.currentTimeMillis())
                // The crop is fixed at 1:1 and capped at 400 by 400 pixels. The result goes to the
                // activity, not to this fragment.
                UCrop.of(Uri.parse(photo.uri), Uri.fromFile(cropFile))
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(400, 400)
                    .start(activity)
            }
        }
    }

    /**
     * Each read builds a new unselected album from the current `ViewerData` assets. Only
     * `PKC_USBAsset` entries are kept, and their thumbnail URL serves as the photo URI.
     */
    val driveAlbum: Album
        get() {
            val album = Album("Pet Photo Saver")
            for (asset in ViewerData.getInstance().assets) {
                if (asset is PKC_USBAsset) {
                    album.photos.add(AlbumPhoto(asset.thumbnailUrl, false))
                }
            }
            return album
        }
}
