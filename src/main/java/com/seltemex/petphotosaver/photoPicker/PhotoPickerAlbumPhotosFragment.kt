/*
 * Shows the photos of one album in a three-column grid and handles taps on them. The album arrives
 * as a Parcelable argument set by newInstance, so the fragment must be created through newInstance
 * before onCreateView builds the grid. In multi-select mode a tap toggles the photo's isSelected
 * flag, bounded by the activity's maxSelectionCount, and asks the parent albums fragment to
 * recount. In single mode a tap launches UCrop on the photo, and PhotoPickerActivity receives the
 * result.
 */
package com.seltemex.petphotosaver.photoPicker

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlin.jvm.JvmStatic

private const val ARG_ALBUM = "album"

class PhotoPickerAlbumPhotos : BaseFragment(), PhotoPickerInterface {

    private var album: Album? = null
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter : PhotoPickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The album arrives through newInstance's arguments. If it is missing or not an Album,
            // it stays null and initUI throws.
            album = it.getParcelable<Parcelable>(ARG_ALBUM) as? Album
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_photo_picker_photos, container, false)

        initUI(view)

        return view
    }

    private fun initUI(view: View){
        val metrics = DisplayMetrics()
        // Screen width is read from the activity's display to size the cells, so the fragment must
        // be attached to an activity here.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels

        recyclerView = view.findViewById(R.id.recyclerView)
        gridLayoutManager = GridLayoutManager(context, 3)

        recyclerView.layoutManager = gridLayoutManager
        // The adapter shares the album's own photo list, so toggling isSelected on an AlbumPhoto
        // changes the same objects the adapter draws.
        adapter = PhotoPickerAdapter(album!!.photos, this, width / 3)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun photoWasSelected(photo: AlbumPhoto) {

        if((activity as PhotoPickerActivity).maxSelectionCount > 1) {

            // Once maxSelectionCount photos are selected, a tap on another one does nothing.
            if(!photo.isSelected && ((parentFragment as? PhotoPickerAlbumsFragment)?.updateSelectedCount() ?: 0) >=
                    (activity as PhotoPickerActivity).maxSelectionCount) {
                return
            }

            // Flips the shared AlbumPhoto's flag, then redraws the whole grid so the holders show
            // the new state.
            photo.isSelected = !photo.isSelected
            adapter.notifyDataSetChanged()

            val fragment = parentFragment
            if(fragment is PhotoPickerAlbumsFragment){
                // Called again after the toggle so that the parent's count includes this change;
                // the limit check above ran before it.
                fragment.updateSelectedCount()
            }

        } else if (activity != null) {
            // A millisecond timestamp keeps each crop output file name distinct within the cache
            // directory.
            val croppedImageName = "croppedImage ${System.currentTimeMillis()}"

            // Crops to a square of at most 400 by 400 pixels; starting from the activity sends the
            // result to PhotoPickerActivity.onActivityResult rather than to this fragment.
            UCrop.of(Uri.parse(photo.uri), Uri.fromFile(File(activity!!.cacheDir, croppedImageName)))
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(400, 400)
                    .start(activity!!)

        }

    }

    companion object {
        @JvmStatic
        fun newInstance(album: Album) =
                PhotoPickerAlbumPhotos().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_ALBUM, album)
                    }
                }
    }
}
