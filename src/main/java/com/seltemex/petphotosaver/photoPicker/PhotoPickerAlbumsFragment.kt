/*
 * Lists the device's photos, and videos when allowed, grouped into albums by folder name, lets the
 * user open an album to pick items, and returns the picked URIs to the calling activity. Setup
 * runs in this order: initUI, then the storage permission request, then setupRecyclerView.
 * setupRecyclerView binds the adapter to the shared albums list and starts LoadImagesTask. The
 * task's result comes back through loadWasCompleted, which fills that list and refreshes the
 * adapter. doneClick and updateSelectedCount both read the isSelected flags on every album's
 * photos.
 */
package com.seltemex.petphotosaver.photoPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.tbruyelle.rxpermissions2.RxPermissions

import java.lang.ref.WeakReference

class PhotoPickerAlbumsFragment: BaseFragment(), PhotoPickerAlbumInterface,
    LoadPhotosInterface {
    private lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var selectedText: TextView
    private lateinit var rxPermissions: RxPermissions
    private lateinit var adapter: PhotoPickerAlbumAdapter
    private lateinit var albumTitle: TextView
    private lateinit var cancelButton: Button
    /**
     * This same list instance is handed to the adapter, so loadWasCompleted adds to it rather than
     * replacing it. Selection state lives on its photos, which doneClick and updateSelectedCount
     * walk.
     */
    private var albums: ArrayList<Album> = ArrayList()
    /**
     * Set to true only when the activity allows more than one selection, and passed to
     * LoadImagesTask to decide whether videos are also queried.
     */
    private var shouldSearchVideos:Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_photo_picker_albums, container, false)
        initUI(rootView)
        return rootView
    }

    // UI

    fun initUI(rootView: View) {
        rxPermissions = RxPermissions(this)
        selectedText = rootView.findViewById(R.id.selectedCount)
        recyclerView = rootView.findViewById(R.id.recyclerView)
        albumTitle = rootView.findViewById(R.id.albumTitle)
        val doneButton: Button = rootView.findViewById(R.id.doneButton)
        cancelButton = rootView.findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                activity?.onBackPressed()
                // After the back press, this restores the button text and the title that
                // albumWasSelected changed to the back label and the album name.
                cancelButton.setText(getString(R.string.common_cancel))
                albumTitle.setText(getString(R.string.photo_picker_main_album_title))
            }
        })
        doneButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                doneClick()
            }
        })

        // The cast assumes the host is a PhotoPickerActivity. A maxSelectionCount of 1 hides Done
        // and leaves video search off; any other value keeps Done and turns video search on.
        val photoPickerActivity = activity as PhotoPickerActivity
        if(photoPickerActivity.maxSelectionCount == 1) {
            doneButton.visibility = View.GONE
        } else {
            shouldSearchVideos = true
        }

        // Runs last because it needs rxPermissions, and its grant path needs recyclerView, both
        // assigned above.
        checkPermissions()
    }


    // Permissions

    fun checkPermissions() {
        // On grant the list is built and loading starts. On denial a toast is shown and the
        // activity's back handling runs, so nothing is loaded.
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe{granted ->
                    when (granted) {
                        true -> {
                            setupRecyclerView()
                        }
                        else -> {
                            Toast.makeText(context, "Share-Your-Photos does not have permission to access your photos.", Toast.LENGTH_LONG).show()
                            activity?.onBackPressed()
                        }
                    }
                }
    }


    // RecyclerView

    private fun setupRecyclerView() {
        // A span count of 1 gives a single column of albums.
        gridLayoutManager = GridLayoutManager(context, 1)
        recyclerView.layoutManager = gridLayoutManager
        adapter = PhotoPickerAlbumAdapter(albums, this)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        (activity as? BaseActivity)?.let {
            // The task runs only when the host is a BaseActivity. It keeps this fragment as its
            // callback and holds the activity weakly for the progress dialog and the content
            // resolver.
            LoadImagesTask(this, it,shouldSearchVideos).execute()
        }
    }


    // Load Photos Interface

    override fun loadWasCompleted(albums: ArrayList<Album>) {
        // The elements are added to the fragment's own list, which the adapter already holds;
        // notifyDataSetChanged then redraws every row.
        this.albums.addAll(albums)
        adapter.notifyDataSetChanged()
    }


    // Photo Picker Album Interface

    override fun albumWasSelected(album: Album) {
        cancelButton.setText(getString(R.string.photo_picker_back_button))
        albumTitle.setText(album.name)
        // navigate to the photos
        val photoPicker = PhotoPickerAlbumPhotos.newInstance(album)
        // Added to the child container with a back stack entry, so a back press removes the photos
        // fragment and shows the album list again.
        childFragmentManager.beginTransaction().add(R.id.fragment_container, photoPicker).addToBackStack(null).commit()
    }


    // Update Selected Count

    fun updateSelectedCount(): Int {
        // Counts selections across all albums, e.g. 1 gives "1 Item Selected", 3 gives "3 Items
        // Selected", and 0 hides the label. Returns the count.
        var selectedCount = 0
        albums.forEach{album ->
            album.photos.forEach{photo ->
                if(photo.isSelected) selectedCount++
            }
        }
        var itemsText = "$selectedCount Items Selected"
        if(selectedCount == 1) {
            itemsText = "$selectedCount Item Selected"
        }
        selectedText.text = itemsText

        if(selectedCount <= 0) {
            selectedText.visibility = View.GONE
        } else {
            selectedText.visibility = View.VISIBLE
        }
        return selectedCount
    }


    // Done Click

    private fun doneClick() {
        // URIs are gathered album by album, then photo by photo. For example, album A with photos
        // 1 and 3 selected and album B with photo 2 selected gives [A1, A3, B2].
        var uriList = ArrayList<String>()
        albums.forEach{album ->
            album.photos.forEach{photo ->
                if(photo.isSelected) {
                    uriList.add(photo.uri)
                }
            }
        }
        val returnIntent = Intent()
        // The result is sent with RESULT_OK even when no item is selected, in which case the list
        // is empty.
        returnIntent.putStringArrayListExtra("uri_list", uriList);
        activity!!.setResult(Activity.RESULT_OK, returnIntent)
        activity!!.finish();
    }


    // Load Images Task

    private class LoadImagesTask internal constructor(loadPhotosInterface: LoadPhotosInterface, context: BaseActivity, searchVideo:Boolean) :
            AsyncTask<Unit, Unit, Unit>() {

        /**
         * This is the task's own list; it is filled on the background thread and passed to the
         * callback in onPostExecute.
         */
        private var albums: ArrayList<Album> = ArrayList<Album>()
        /**
         * A weak reference, so the task does not keep the activity alive. Each use goes through
         * get(), which is null once the activity is collected.
         */
        private var mActivity: WeakReference<BaseActivity> = WeakReference(context)
        private var lpInterface: LoadPhotosInterface = loadPhotosInterface
        private var shouldSearchVideo: Boolean = searchVideo

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is shown on the main thread before loading starts and is dismissed in
            // onPostExecute.
            mActivity.get()?.showProgressDialogWithMessage("Loading. Please wait...")
        }

        /**
         * Images are loaded first, then videos, into the same list. A folder holding both becomes
         * one album, with its images ahead of its videos.
         */
        override fun doInBackground(vararg params: Unit?)  {
            loadImages()
            if(shouldSearchVideo) {
                loadVideos()
            }
        }

        private fun loadImages() {
            // set up search projection
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // DATA gives the file path and BUCKET_DISPLAY_NAME gives the folder name, which is
            // used as the album name.
            val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // search using projection
            search(uri, projection)
        }

        private fun loadVideos() {
            // set up search projection
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            val projection = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME)

            // search using projection
            search(uri, projection)
        }

        private fun search(uri: Uri, projection : Array<String>) {
            // get the cursor
            val contentResolver = mActivity.get()?.getContentResolver()
            // If the activity is gone or the query returns null, this throws on the background
            // thread.
            val storageCursor = contentResolver?.query(uri, projection, null, null, null) ?: throw NullPointerException()

            // get column info
            val pathColumn = storageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val bucketColumn = storageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            // loop through cursor of path and bucket
            while (storageCursor.moveToNext()) {

                // find bucket title
                val albumName = storageCursor.getString(bucketColumn)

                // add to existing album
                var didFindAlbum = false
                // A linear scan per row groups items by folder name. For example, the rows
                // (Camera,a), (Pets,b), (Camera,c) give Camera:[a,c] and Pets:[b].
                albums.forEach { album ->
                    if (album.name == albumName) {
                        album.photos.add(AlbumPhoto("file://" + storageCursor.getString(pathColumn)))
                        didFindAlbum = true
                    }
                }

                // add to new album
                if (!didFindAlbum) {
                    val newAlbum = Album(albumName)
                    newAlbum.photos.add(AlbumPhoto("file://" + storageCursor.getString(pathColumn)))
                    albums.add(newAlbum)
                }
            }

            storageCursor.close()
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            mActivity.get()?.dismissProgressDialog()
            // Runs on the main thread and hands the finished list to the fragment.
            lpInterface.loadWasCompleted(albums)
        }
    }
}
