/*
 * Shows the shared ViewerData assets in a grid and lets the user turn on a selection mode. In that
 * mode it runs share, copy, print, add-to-profile and delete on the selected assets. The fragment
 * keeps its own copy of the asset list for the adapter and refreshes it from ViewerData through
 * reloadAssets after loads, selection changes and deletes. The ViewFilesLoader singleton's status
 * decides whether the progress overlay and the empty view show, and its callbacks reach this
 * fragment only while it is registered. Selection mode is a file-level flag read and written by
 * every instance.
 */
package com.seltemex.petphotosaver.main.viewFiles.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elsadex.libs.spa.FFImage
import com.elsadex.libs.spa.FujifilmSPA
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.main.copyToPhone.CopyToPhoneActivity
import com.seltemex.petphotosaver.main.copyToPhone.RestoreData
import com.seltemex.petphotosaver.main.petProfile.fragment.PetProfileChooseFragment
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesAdapter
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoadingInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.TAG
import com.seltemex.petphotosaver.utils.Tools

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Kept at file level, so it outlives the fragment's view and any caller can read or set it through
 * the two functions below. After a change, updateSelectionUI must run for the toolbar, buttons and
 * title to match.
 */
private var isUserSelectingPhotos: Boolean = false

fun isUserSelectingPhotos(): Boolean
{
    return isUserSelectingPhotos
}
fun setUserSelectingPhotos(newValue: Boolean)
{
    isUserSelectingPhotos = newValue
}

class ViewFilesFragment : DriveConnectionBaseFragment(), ViewFilesInterface, ViewFilesLoadingInterface, ViewFilesViewOptionsFragment.ViewOptionInterface {

    private lateinit var viewFilesAdapter: ViewFilesAdapter
    /**
     * This is the adapter's copy of ViewerData.instance.assets. It changes only in reloadAssets,
     * so edits to ViewerData do not show until that runs.
     */
    private val assets: ArrayList<PKAsset> = ArrayList()
    private var mGridLayoutManager: GridLayoutManager
    private lateinit var progressMessage: TextView
    private lateinit var progressLayout: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var noPhotosView: ConstraintLayout

    private lateinit var cancelButton: Button
    private lateinit var selectButton: Button

    private lateinit var photoOptionsToolbar: ConstraintLayout
    private lateinit var photoOptionsOverlay: View
    private lateinit var pageTitle: TextView


    /**
     * The column count is read from ViewerData when the fragment object is made. optionWasSelected
     * builds a new manager when the view type changes later.
     */
    init {
        val columnCount = ViewerData.instance.columnsForViewType
        mGridLayoutManager = GridLayoutManager(context, columnCount)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_view_files, container, false)
        initUI(view)
        // The fragment registers as a loader listener here. onPause, didBecomeInvisible and
        // onDestroyView remove it, and onResume and didBecomeVisible add it back, so it only gets
        // callbacks while shown.
        ViewFilesLoader.instance.addInterface(this)
        return view
    }

    /**
     * Finds the views, builds the adapter over the local list, fills it from ViewerData and wires
     * every button. If the loader is still searching, the loading overlay is shown. Stable ids are
     * set before the adapter is attached, because RecyclerView does not allow that change once the
     * adapter has observers.
     */
    private fun initUI(rootView: View) {

        initializeViews(rootView)

        progressLayout.visibility = View.GONE
        noPhotosView.visibility = View.GONE

        viewFilesAdapter = ViewFilesAdapter(assets, this)

        mRecyclerView.setLayoutManager(mGridLayoutManager)
        viewFilesAdapter.setHasStableIds(true)
        mRecyclerView.adapter = viewFilesAdapter

        reloadAssets()

        updateSelectedMessage()
        updateNoPhotosView()

        val appBarButton = rootView.findViewById<ImageButton>(R.id.app_bar_button)
        // Passes this fragment to the options screen as its ViewOptionInterface, so a chosen
        // layout comes back through optionWasSelected.
        appBarButton.setOnClickListener {
            if (activity is MainActivity) {
                (activity as MainActivity).addFragment(ViewFilesViewOptionsFragment.newInstance(this), "ViewFilesViewOptionsFragment")
            }
        }

        // Each action has an icon button and a text button that share one handler.
        rootView.findViewById<ImageButton>(R.id.btn_view_files_share).setOnClickListener {
            this.shareWasClicked()
        }
        rootView.findViewById<Button>(R.id.btn_view_files_share_text).setOnClickListener {
            this.shareWasClicked()
        }
        rootView.findViewById<ImageButton>(R.id.btn_view_files_add_to_profile).setOnClickListener {
            this.addToProfileWasClicked()
        }
        rootView.findViewById<Button>(R.id.btn_view_files_add_to_profile_text).setOnClickListener {
            this.addToProfileWasClicked()
        }
        rootView.findViewById<ImageButton>(R.id.btn_view_files_copy).setOnClickListener {
            this.copyToPhoneWasClicked()
        }
        rootView.findViewById<Button>(R.id.btn_view_files_copy_text).setOnClickListener {
            this.copyToPhoneWasClicked()
        }
        rootView.findViewById<ImageButton>(R.id.btn_view_files_print).setOnClickListener {
            this.printWasClicked()
        }
        rootView.findViewById<Button>(R.id.btn_view_files_print_text).setOnClickListener {
            this.printWasClicked()
        }
        rootView.findViewById<ImageButton>(R.id.btn_view_files_delete).setOnClickListener {
            this.deleteWasClicked()
        }
        rootView.findViewById<Button>(R.id.btn_view_files_delete_text).setOnClickListener {
            this.deleteWasClicked()
        }

        rootView.findViewById<Button>(R.id.btn_view_files_empty_state_start_saving).setOnClickListener {
            // Without drive permission, a tap here does nothing.
            if (PetPhotoSaver.isDrivePermissionGranted) {
                val intent = Intent(activity!!, BackupSearcherActivity::class.java)
                startActivity(intent)
            }
        }


        val status = ViewFilesLoader.instance.status
        if (status == ViewFilesLoader.ViewerSearcherStatus.Searching) {
            progressMessage.text = getString(R.string.view_files_loading)
            progressLayout.visibility = View.VISIBLE
        }
    }

    private fun initializeViews(rootView: View) {
        progressLayout = rootView.findViewById(R.id.pv_view_files)
        progressMessage = rootView.findViewById(R.id.progress_message)
        noPhotosView = rootView.findViewById(R.id.cl_view_files_empty_state)
        photoOptionsOverlay = rootView.findViewById(R.id.view_view_files_toolbar_overlay)
        mRecyclerView = rootView.findViewById(R.id.rv_view_files)

        selectButton = rootView.findViewById<Button>(R.id.select_button)
        // Both buttons get a listener that flips the same flag. updateSelectionUI shows only one
        // of them at a time.
        selectButton.setOnClickListener(this.selectWasClicked())
        cancelButton = rootView.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener(this.selectWasClicked())

        photoOptionsToolbar = rootView.findViewById<ConstraintLayout>(R.id.tb_view_files_select_options)
        pageTitle = rootView.findViewById(R.id.app_bar_title)
    }

    /**
     * Replaces the whole local list with the shared one and redraws every cell.
     */
    private fun reloadAssets() {
        Log.e(TAG, "reloadAssets")
        assets.clear()
        assets.addAll(ViewerData.instance.assets)
        viewFilesAdapter.notifyDataSetChanged()
    }

    /**
     * Called when a cell's selection changes. The title is always updated, but the grid is redrawn
     * only in selection mode.
     */
    override fun viewFilesAssetSelected() {
        this.updateSelectedMessage()
        if (isUserSelectingPhotos) {
            this.reloadAssets()
        }
    }

    /**
     * position indexes ViewerData.instance.assets, which matches the grid only as of the last
     * reloadAssets. Only pictures and videos open, and only inside MainActivity. Passing null as
     * the profile id leaves the pet filter off in the full-screen pager.
     */
    override fun viewFilesAssetOpened(position: Int) {
        val asset = ViewerData.instance.assets[position]
        if ((asset.getAssetType() === PKAsset.PKAssetType.kAssetPicture || asset.getAssetType() === PKAsset.PKAssetType.kAssetVideo) &&
                activity != null &&
                activity is MainActivity) {

            val screen: ViewFilesFullScreenFragment = ViewFilesFullScreenFragment.newInstance(position, null)
            (activity as MainActivity).addFragment(screen, "ViewFilesFullScreenFragment")
        }
    }

    /**
     * Outside selection mode the title is fixed. In selection mode the count picks the wording: 0
     * gives "Select Photos", 1 gives "1 Photo Selected" and 3 gives "3 Photos Selected". The
     * overlay over the action toolbar is visible only when nothing is selected.
     */
    private fun updateSelectedMessage() {
        if (!isUserSelectingPhotos) {
            pageTitle.text = "Backups"
            return
        }

        val selectCount = ViewerData.instance.selectedCount
        var title = "$selectCount Photos Selected"
        if (selectCount == 0) {
            title = "Select Photos"
        }

        if (selectCount == 1) {
            title = "$selectCount Photo Selected"
        }

        pageTitle.setText(title)

        val visibility: Int
        if (selectCount == 0) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        photoOptionsOverlay.visibility = visibility

    }

    private fun dismissProgress() {
        Log.e(TAG, "dismissProgress")
        progressLayout.visibility = View.GONE
    }

    private fun showProgress() {
        progressLayout.visibility = View.VISIBLE
    }


    /**
     * Does the same work as onResume for tab switches. It registers with the loader again, matches
     * the overlay to the loader status, and also refreshes the empty view.
     */
    override fun didBecomeVisible() {
        super.didBecomeVisible()
        this.updateSelectedMessage()

        val status = ViewFilesLoader.instance.status
        if (status == ViewFilesLoader.ViewerSearcherStatus.Searching) {
            progressMessage.text = getString(R.string.view_files_loading)
            this.showProgress()
        } else {
            this.dismissProgress()
        }

        ViewFilesLoader.instance.addInterface(this)

        this.updateSelectionUI()
        this.updateNoPhotosView()
    }

    override fun didBecomeInvisible() {
        super.didBecomeInvisible()
        ViewFilesLoader.instance.removeInterface(this)
    }

    override fun onPause() {
        super.onPause()
        ViewFilesLoader.instance.removeInterface(this)
    }

    // A view made and dropped without a resume in between (a recreated screen opening another
    // tab) never pauses, so the listener onCreateView added goes here.
    override fun onDestroyView() {
        super.onDestroyView()
        ViewFilesLoader.instance.removeInterface(this)
    }

    /**
     * The overlay is set from the current status, because the fragment was not registered for
     * loader callbacks while paused.
     */
    override fun onResume() {
        super.onResume()

        ViewFilesLoader.instance.addInterface(this)

        this.updateSelectedMessage()

        val status = ViewFilesLoader.instance.status
        if (status == ViewFilesLoader.ViewerSearcherStatus.Searching) {
            progressMessage.text = getString(R.string.view_files_loading)
            this.showProgress()
        } else {
            this.dismissProgress()
        }

        this.updateSelectionUI()
    }

    override fun viewFilesLoadingWasStarted() {
        Log.e(TAG, "viewFilesLoadingWasStarted")
        progressMessage.text = getString(R.string.view_files_loading)
        this.showProgress()
    }

    /**
     * Pulls the newly loaded assets into the grid before hiding progress. The empty view then
     * shows only if nothing was found.
     */
    override fun viewFilesLoadingWasCompleted() {
        Log.e(TAG, "viewFilesLoadingWasCompleted")
        this.reloadAssets()
        this.dismissProgress()
        this.updateNoPhotosView()
    }

    /**
     * context is null once the fragment is detached, so in that case the toast is skipped.
     */
    override fun viewFilesLoadingFailed() {
        Log.e(TAG, "viewFilesLoadingFailed")
        dismissProgress()

        if (context != null) {
            Toast.makeText(context, "Failed to load files", Toast.LENGTH_SHORT).show()
        }
        this.updateNoPhotosView()
    }

    /**
     * Rebuilds the grid after the view type changes. The first fully visible index is saved from
     * the old manager, a new manager gets the new column count, and the adapter is set again so
     * cells are rebound at the new size. For example, a width of 1080 with SMALL_GRID gives 6
     * columns of 180 each, then the grid scrolls back to the saved index.
     */
    override fun optionWasSelected() {
        val index = mGridLayoutManager.findFirstCompletelyVisibleItemPosition()

        mGridLayoutManager = GridLayoutManager(context, ViewerData.instance.columnsForViewType)
        mRecyclerView.setLayoutManager(mGridLayoutManager)

        val cellSize = Tools.screenWidth / ViewerData.instance.columnsForViewType
        viewFilesAdapter.cellSize = cellSize
        mRecyclerView.adapter = viewFilesAdapter

        mRecyclerView.scrollToPosition(index)
    }

    /**
     * The empty state shows only when loading has completed with zero assets. While a search is
     * running it stays hidden.
     */
    private fun updateNoPhotosView() {
        val loadingStatus = ViewFilesLoader.instance.status
        if (loadingStatus == ViewFilesLoader.ViewerSearcherStatus.Completed &&
                ViewerData.instance.assets.size == 0) {
            noPhotosView.visibility = View.VISIBLE
        } else {
            noPhotosView.visibility = View.GONE
        }
    }


    private fun selectWasClicked(): View.OnClickListener {
        return View.OnClickListener {
            isUserSelectingPhotos = !isUserSelectingPhotos
            this.updateSelectionUI()
        }
    }

    /**
     * Applies the selection flag to every control. In selection mode the action toolbar and Cancel
     * show and the tab bar hides. Leaving the mode clears every asset's selected flag before the
     * title and grid are refreshed, so no old selection carries over. This must run after any
     * change to isUserSelectingPhotos.
     */
    fun updateSelectionUI() {
        photoOptionsToolbar.visibility = if (isUserSelectingPhotos) View.VISIBLE else View.GONE
        selectButton.text = if (isUserSelectingPhotos) "Cancel" else "Select"
        cancelButton.visibility = if (isUserSelectingPhotos) View.VISIBLE else View.GONE
        selectButton.visibility = if (isUserSelectingPhotos) View.GONE else View.VISIBLE
        (activity as? MainActivity)?.setTabBarVisibility(if (isUserSelectingPhotos) View.GONE else View.VISIBLE)

        if (!isUserSelectingPhotos) {
            ViewerData.instance.setAllAssetsSelected(false)
        }

        this.updateSelectedMessage()
        viewFilesAdapter.isSelecting = isUserSelectingPhotos
        this.reloadAssets()
    }


    private fun addToProfileWasClicked() {
        (activity as? MainActivity)?.addFragment(PetProfileChooseFragment(), "choose_pet_profile")
    }

    /**
     * The selected assets are handed to RestoreData before leaving selection mode.
     * updateSelectionUI clears every selected flag, and selectedAssets would then be empty.
     */
    private fun copyToPhoneWasClicked() {
        RestoreData.instance.resetRestoreData()
        RestoreData.instance.restoreAssets.addAll(ViewerData.instance.selectedAssets)
        RestoreData.instance.restoreAlbum = getString(R.string.copy_album)

        isUserSelectingPhotos = !isUserSelectingPhotos
        this.updateSelectionUI()

        val intent = Intent(activity!!, CopyToPhoneActivity::class.java)
        startActivity(intent)
    }

    /**
     * Builds the URI list on a background thread, then opens the share chooser on the UI thread.
     * With the SAF file system, each asset url is parsed as a URI. Otherwise each asset is read as
     * a PKC_USBAsset stream and written to a new PNG through getLocalBitmapUri.
     */
    private fun shareWasClicked() {
        // Filled on the worker thread and read in uiThread only after the loop has finished.
        val uriList: ArrayList<Uri> = java.util.ArrayList()
        showProgress()

        doAsync {

            for (asset in ViewerData.instance.selectedAssets) {
                if (PKC_FileSystem.getInstance() is PKC_SAF_FileSystem) {
                    val uri = Uri.parse(asset.url)
                    uriList.add(uri)
                } else {
                    // Non-SAF assets are decoded and re-saved as a shareable local copy
                    val bitmap = BitmapFactory.decodeStream((asset as PKC_USBAsset).inputStream)
                    val uri: Uri = getLocalBitmapUri(bitmap)
                    uriList.add(uri)
                }
            }

            uiThread {
                hideProgress()
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                shareIntent.type = "image/*"

                startActivity(Intent.createChooser(shareIntent, "Share Image"))
            }
        }
    }

    /**
     * Writes the bitmap as a PNG, whose quality argument is ignored because PNG is lossless, into
     * the app's external Pictures folder. The file is named with the current time in milliseconds,
     * so repeated shares do not overwrite each other. It returns a content URI from FileProvider,
     * and that authority string must match the provider the app declares.
     */
    @Throws(IOException::class)
    fun getLocalBitmapUri(bitmap: Bitmap): Uri {
        val file = File(
                requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "share_image_" + System.currentTimeMillis() + ".png"
        )
        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.close()

        return FileProvider.getUriForFile(requireContext(), "com.seltemex.petphotosaver.provider", file)
    }

    /**
     * Uses the same file naming as getLocalBitmapUri but returns the plain path. It returns null
     * when the fragment has no context.
     */
    @Throws(FileNotFoundException::class)
    private fun getLocalBitmapPath(bitmap: Bitmap): String? {
        if (context == null) {
            return null
        }

        val file = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")
        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return file.absolutePath
    }

    /**
     * Printing needs API 21 or higher. Older devices get only an alert.
     */
    private fun printWasClicked() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val alert = CustomAlertDialog(requireContext())
            alert.setTitle(getString(R.string.common_attention))
            alert.message = "Printing is not supported on your device"
            alert.isCancelable = true
            alert.setPositiveButton("OK", null)
            alert.show()
            return
        }

        requireContext().resources.configuration.locale.country

        // Filled on Dispatchers.Default and read only after await, so the checkout sees the full
        // list.
        val products = ArrayList<FFImage>()

        showProgressWithMessage("Loading. Please wait...")
        // The coroutine runs on the main thread, so the progress and checkout calls happen on the
        // UI thread. Only the decoding and file writing move to the background pool.
        CoroutineScope(Dispatchers.Main).launch {
            // The selected pictures are saved locally in the background, as the print service takes files.
            async(Dispatchers.Default) {
                for (asset in ViewerData.instance.selectedAssets) {
                    if (asset.assetType == PKAsset.PKAssetType.kAssetPicture) {
                        // A picture that cannot be decoded is left out.
                        val image = (asset as PKC_USBAsset).inputStream.use { BitmapFactory.decodeStream(it) } ?: continue
                        products.add(FFImage(getLocalBitmapPath(image)))
                    }
                }
            }.await()
            // Hands the local image files to the FujifilmSPA checkout. The progress is hidden as
            // soon as this call returns.
            FujifilmSPA.getInstance().checkout(
                activity,
                307,
                "YOUR_FUJIFILM_SPA_API_KEY",
                FujifilmSPA.SdkEnvironment.Production,
                null,
                true,
                products,
                null,
                FujifilmSPA.LaunchPage.Home,
                null
            )

            hideProgress()
        }
    }

    /**
     * Deletion asks twice: first with the selected count, then with a second message. Only the
     * second yes runs deleteSelectedFiles.
     */
    private fun deleteWasClicked() {
        this.displayFirstDeletePrompt()
    }

    private fun displayFirstDeletePrompt() {
        if (context == null) {
            return
        }

        val alert = CustomAlertDialog(requireContext())
        alert.setTitle(getString(R.string.common_attention))
        alert.message = String.format(getString(R.string.view_files_delete_first_message),
            ViewerData.instance.selectedCount)
        alert.isCancelable = true
        alert.setNegativeButton(getString(R.string.common_no), null)
        alert.setPositiveButton(getString(R.string.common_yes)) { alert.dismiss() ; this.displaySecondDeletePrompt() }
        alert.show()
    }

    private fun displaySecondDeletePrompt() {
        if (context == null) {
            return
        }

        val alert = CustomAlertDialog(requireContext())
        alert.setTitle(getString(R.string.common_attention))
        alert.message = getString(R.string.view_files_delete_second_message)
        alert.isCancelable = true
        alert.setNegativeButton(getString(R.string.common_no), null)
        alert.setPositiveButton(getString(R.string.common_yes)) { alert.dismiss() ; this.deleteSelectedFiles() }
        alert.show()
    }

    /**
     * Reports how the deletion went. Any shortfall switches to the failure text with both counts;
     * for example, 3 deleted out of 5 gives the failure message with 3 and 5. The dialog cannot be
     * cancelled, so the user leaves through OK, which calls goBack.
     */
    fun displayDeleteComplete(itemsDeleted: Int, itemsToDelete: Int) {
        if (context == null) {
            return
        }

        var message = String.format(getString(R.string.view_files_delete_success), itemsDeleted)
        if (itemsDeleted < itemsToDelete) {
            message = String.format(getString(R.string.view_files_delete_failed), itemsDeleted, itemsToDelete)
        }


        val alert = CustomAlertDialog(requireContext())
        alert.setTitle(getString(R.string.common_attention))
        alert.message = message
        alert.isCancelable = false
        alert.setPositiveButton(getString(R.string.common_ok)) { alert.dismiss() ; this.goBack() }
        alert.show()
    }

    /**
     * Leaves selection mode first, then deletes on the background pool and counts each success.
     * Each deleted asset is also removed from ViewerData. The loop walks the separate list built
     * by selectedAssets, so removing items from ViewerData.assets does not disturb it. After
     * await, updateSelectionUI clears the selected flag on assets that failed to delete and
     * reloads the grid.
     */
    private fun deleteSelectedFiles() {
        isUserSelectingPhotos = false
        // Written inside the async block and read only after await returns.
        var totalAssets = 0
        var deletedAssets = 0
        CoroutineScope(Dispatchers.Main).launch {
            showProgressWithMessage(getString(R.string.view_files_deleting))
            val res = async(Dispatchers.Default) {
                val selected = ViewerData.instance.selectedAssets
                totalAssets = selected.size
                for (asset in selected) {
                    val delSuccess = (asset as PKC_USBAsset).delete()
                    if (delSuccess) {
                        deletedAssets += 1
                        ViewerData.instance.deleteAsset(asset)
                    }
                }
            }
            // Wait for the deletion to finish
            res.await()
            hideProgress()
            updateSelectionUI()
            displayDeleteComplete(deletedAssets, totalAssets)
        }
    }
}
