package com.seltemex.petphotosaver.main.petProfile.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elsadex.libs.spa.FFImage
import com.elsadex.libs.spa.FujifilmSPA
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.copyToPhone.CopyToPhoneActivity
import com.seltemex.petphotosaver.main.copyToPhone.RestoreData
import com.seltemex.petphotosaver.main.petProfile.PetProfileData
import com.seltemex.petphotosaver.main.petProfile.PetProfileHelper
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesAdapter
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.isUserSelectingPhotos
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFullScreenFragment
import com.seltemex.petphotosaver.supportingFiles.DriveConnectionBaseFragment
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.GlideApp
import com.seltemex.petphotosaver.utils.Tools

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Shows the photos of the currently selected pet profile in a grid. It lets the user toggle a
 * selection mode and then remove, copy or print the selected photos. Profile and selection state
 * live in the PetProfileData and ViewerData singletons, not in this fragment, so every screen
 * update re-reads them.
 */
class PetProfileViewSelectedFragment : DriveConnectionBaseFragment(),
    ViewFilesInterface {

    private lateinit var petImagesAdapter: ViewFilesAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var petName: TextView
    private lateinit var photoCount: TextView
    private lateinit var photoOptionsToolbar: ConstraintLayout
    private lateinit var photoOptionsOverlay: View
    private lateinit var imageViewPetAvatar: ImageView
    private lateinit var pageTitle: TextView
    private lateinit var selectButton: Button
    private lateinit var cancelButton: Button

    /**
     * Backing list handed to the adapter by reference. It is cleared and refilled in place and
     * never reassigned, so the adapter always sees the current contents after
     * notifyDataSetChanged.
     */
    private val profileAssets = ArrayList<PKAsset>()
    /**
     * Starts at three columns and is replaced by updateGrid whenever the column count changes, so
     * other code must read this field rather than cache the manager.
     */
    private var gridLayoutManager = GridLayoutManager(context, 3)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(
            R.layout.fragment_pet_profile_view_selected,
            container, false
        )
        // initUI must run here so every lateinit view is bound before any callback or
        // didBecomeVisible touches it.
        initUI(rootView)
        return rootView
    }

    private fun initUI(rootView: View) {
        initializeViews(rootView)

        // The adapter must exist before reloadAssets runs, because reloadAssets calls
        // notifyDataSetChanged on it and an unset lateinit would throw.
        petImagesAdapter = ViewFilesAdapter(profileAssets, this)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = petImagesAdapter

        reloadAssets()

        // Both buttons call the same toggle. Only one of them is visible at a time, so each press
        // flips selection mode on or off.
        selectButton.setOnClickListener { selectWasClicked() }
        cancelButton.setOnClickListener { selectWasClicked() }

        // Each action has an icon view and a text view, and both are wired to the same handler so
        // either one can be tapped.
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_remove)
            .setOnClickListener { removeFromProfileWasClicked() }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_remove_text)
            .setOnClickListener { removeFromProfileWasClicked() }

        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_copy)
            .setOnClickListener { copyToPhoneWasClicked() }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_copy_text)
            .setOnClickListener { copyToPhoneWasClicked() }

        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_print)
            .setOnClickListener { printWasClicked() }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_print_text)
            .setOnClickListener { printWasClicked() }

        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_manage_profile)
            .setOnClickListener { manageProfileClick() }
        rootView.findViewById<View>(R.id.tv_pet_profile_view_selected_manage_profile)
            .setOnClickListener { manageProfileClick() }

        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_grid_small)
            .setOnClickListener { updateGrid(true) }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_grid_small_text)
            .setOnClickListener { updateGrid(true) }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_grid_large)
            .setOnClickListener { updateGrid(false) }
        rootView.findViewById<View>(R.id.btn_pet_profile_view_selected_grid_large_text)
            .setOnClickListener { updateGrid(false) }

        refreshPetProfile()
    }

    private fun initializeViews(rootView: View) {
        selectButton = rootView.findViewById(R.id.btn_pet_profile_view_selected_select)
        cancelButton =
            rootView.findViewById(R.id.btn_pet_profile_view_selected_select_cancel)

        photoOptionsToolbar =
            rootView.findViewById(R.id.cl_pet_profile_view_selected_toolbar)
        pageTitle = rootView.findViewById(R.id.tv_pet_profile_view_selected_title)
        photoOptionsOverlay =
            rootView.findViewById<View>(R.id.view_pet_profile_view_selected_toolbar_overlay)

        petName = rootView.findViewById(R.id.tv_profile_view_selected_pet_name)
        photoCount = rootView.findViewById(R.id.tv_pet_profile_view_selected_photo_count)

        recyclerView = rootView.findViewById(R.id.rv_pet_profile_view_selected)

        imageViewPetAvatar =
            rootView.findViewById(R.id.iv_pet_profile_view_selected_avatar)
    }

    /**
     * Rebuilds the grid from ViewerData's loaded assets, keeping those whose filePath is listed in
     * the profile's images and keeping ViewerData's order. For example, loaded [a, b, c] with
     * profile images [c, a] gives [a, c]. It throws if no profile is selected.
     */
    private fun reloadAssets() {
        profileAssets.clear()

        val profile = PetProfileData.instance.selectedProfile
        for (asset in ViewerData.instance.assets) {
            if (profile!!.images.contains(asset.filePath)) {
                // Skips an asset already in the list, so an entry that appears twice in ViewerData
                // shows only once.
                if (!profileAssets.contains(asset)) {
                    profileAssets.add(asset)
                }
            }
        }
        petImagesAdapter.notifyDataSetChanged()
    }

    /**
     * Fills in the name, image count and avatar, then rebuilds the grid. The avatar load is
     * skipped when the profile has no thumbnail or the fragment has no context.
     */
    private fun refreshPetProfile() {
        val profile = PetProfileData.instance.selectedProfile
        val assetToLoad = profile!!.avatarThumbnail

        petName.text = PetProfileData.instance.selectedProfile!!.name
        // Setup image count display.
        // Counts the paths stored in the profile, not the cells shown, so it can be larger when
        // some paths have no loaded asset.
        val numImages = profile.images.size.toString()
        photoCount.text = numImages
        if (assetToLoad != null && context != null) {
            context?.let {
                // Shows the loading placeholder while the thumbnail loads and the alert drawable
                // if it fails.
                GlideApp.with(it)
                    .asDrawable()
                    .placeholder(R.drawable.loading_animation)
                    .error(R.drawable.green_exclamation_alert)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .load(assetToLoad)
                    .into(imageViewPetAvatar)
            }
        }

        reloadAssets()
    }

    /**
     * Pushes the manage screen onto MainActivity. Nothing happens if the host is a different
     * activity.
     */
    private fun manageProfileClick() {
        val fragment = PetProfileManageFragment()
        (activity as? MainActivity?)?.addFragment(fragment, "manage_pet_profile")
    }

    /**
     * With small true the grid uses six columns, otherwise three. On a 1080-pixel-wide screen that
     * gives cells of 180 or 360 pixels.
     */
    private fun updateGrid(small: Boolean) {
        // The position is read from the old manager before it is replaced, so the same photo can
        // be scrolled back into view afterwards.
        val firstVisiblePos =
            gridLayoutManager.findFirstCompletelyVisibleItemPosition()
        petImagesAdapter.cellSize = Tools.screenWidth / if (small) 6 else 3

        // A new manager is built instead of changing the span count. The adapter is then set again
        // so every cell rebinds with the new cellSize.
        gridLayoutManager = GridLayoutManager(context, if (small) 6 else 3)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = petImagesAdapter
        recyclerView.scrollToPosition(firstVisiblePos)
    }

    /**
     * Runs each time this screen comes back into view, for example after the manage screen closes.
     * The profile may have been changed or deleted there, so it is checked again.
     */
    override fun didBecomeVisible() {
        super.didBecomeVisible()

        val wasDeleted = PetProfileData.instance.selectedProfile!!.wasDeleted
        if (wasDeleted) {
            // The selected profile no longer exists, so clear it and leave this screen.
            PetProfileData.instance.selectedProfile = null
            goBack()
        } else {
            refreshPetProfile()
        }

        (activity as? MainActivity?)?.setTabBarVisibility(if (isUserSelectingPhotos()) View.GONE else View.VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity?)?.setTabBarVisibility(if (isUserSelectingPhotos()) View.GONE else View.VISIBLE)
    }

    /**
     * Sets the title from the selection count: 0 gives "Select Photos", 1 gives "1 Photo Selected"
     * and 5 gives "5 Photos Selected". The overlay is shown only when nothing is selected, and it
     * is left untouched outside selection mode.
     */
    private fun updateSelectedMessage() {
        if (!isUserSelectingPhotos()) pageTitle.text = "Pet Profile"
        else {
            val selectedCount = ViewerData.instance.selectedCount
            var photosSelected = "$selectedCount Photos Selected"
            if (selectedCount == 0) photosSelected = "Select Photos"
            if (selectedCount == 1) photosSelected = "$selectedCount Photo Selected"
            pageTitle.text = photosSelected
            photoOptionsOverlay.visibility = if (selectedCount == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Selection mode is a shared flag from the view-files package, so it is read through
     * isUserSelectingPhotos instead of being stored here.
     */
    private fun selectWasClicked() {
        setUserSelectingPhotos(!isUserSelectingPhotos())
        updateSelectionUI()
    }

    /**
     * Brings all selection controls in line with the shared flag. Leaving the mode also clears
     * every selection in ViewerData, so nothing stays selected the next time the mode is entered.
     */
    private fun updateSelectionUI() {
        photoOptionsToolbar.visibility = if (isUserSelectingPhotos()) View.VISIBLE else View.GONE
        selectButton.text = if (isUserSelectingPhotos()) "Cancel" else "Select"
        cancelButton.visibility = if (isUserSelectingPhotos()) View.VISIBLE else View.GONE
        selectButton.visibility = if (isUserSelectingPhotos()) View.GONE else View.VISIBLE
        if (activity is MainActivity) (activity as MainActivity).setTabBarVisibility(if (isUserSelectingPhotos()) View.GONE else View.VISIBLE)
        if (!isUserSelectingPhotos()) {
            ViewerData.instance.setAllAssetsSelected(false)
        }
        updateSelectedMessage()
        petImagesAdapter.notifyDataSetChanged()
    }

    /**
     * Called by the adapter when a cell's selection changes. Cells are redrawn only in selection
     * mode, where the selection state is shown.
     */
    override fun viewFilesAssetSelected() {
        updateSelectedMessage()

        if (isUserSelectingPhotos()) {
            petImagesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The position indexes profileAssets, the same list the adapter displays. Only pictures and
     * videos open full screen, and the profile id goes with the position.
     */
    override fun viewFilesAssetOpened(position: Int) {
        val asset = profileAssets[position]
        if ((asset.assetType == PKAsset.PKAssetType.kAssetPicture || asset.assetType == PKAsset.PKAssetType.kAssetVideo) && activity != null) {
            val petId = PetProfileData.instance.selectedProfile!!.id
            val fullScreenFragment = ViewFilesFullScreenFragment.newInstance(position, petId)
            (activity as? MainActivity?)?.addFragment(fullScreenFragment, "ViewFilesFullScreenFragment")
        }
    }

    /**
     * Only PKC_USBAsset items are collected. Those with a safUri are converted through
     * Tools.getFilepathForUsbFile, and the rest use filePath as is, so the paths match the form
     * stored in the profile. Any other asset type is skipped.
     */
    private fun removeFromProfileWasClicked() {
        showProgressWithMessage("Removing images from profile. Please wait...")
        val assetPathsToRemove = java.util.ArrayList<String?>()
        for (asset in ViewerData.instance.selectedAssets) {
            if (asset is PKC_USBAsset) {
                if (asset.safUri != null) {
                    assetPathsToRemove.add(Tools.getFilepathForUsbFile(asset.filePath))
                } else {
                    assetPathsToRemove.add(asset.filePath)
                }
            }
        }

        val petId = PetProfileData.instance.selectedProfile!!.id
        // The progress dialog shown above stays up until this callback runs, which also leaves
        // selection mode and refreshes the count and the grid from the profile's images.
        PetProfileHelper.removeImagesFromProfile(petId, assetPathsToRemove) {
            hideProgress()
            setUserSelectingPhotos(false)
            refreshPetProfile()
            updateSelectionUI()
        }
    }

    /**
     * The selected assets are copied into RestoreData before selections are cleared, because
     * clearing first would leave nothing to copy. RestoreData is reset first so no earlier request
     * is mixed in.
     */
    private fun copyToPhoneWasClicked() {
        RestoreData.instance.resetRestoreData()
        RestoreData.instance.restoreAssets.addAll(ViewerData.instance.selectedAssets)
        RestoreData.instance.restoreAlbum = getString(R.string.copy_album)
        setUserSelectingPhotos(false)
        ViewerData.instance.setAllAssetsSelected(false)
        updateSelectionUI()
        startActivity(Intent(activity as Context, CopyToPhoneActivity::class.java))
    }

    /**
     * Below Lollipop only a notice is shown and nothing is printed.
     */
    private fun printWasClicked() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CustomAlertDialog(context!!).apply {
                setTitle(getString(R.string.common_attention))
                setMessage("Printing is not supported on your device")
                setCancelable(true)
                setPositiveButton("OK", null)
                show()
            }
            return
        }

        val countryCode = context!!.resources.configuration.locale.country
        val printableAssets = ArrayList<FFImage>()
        showProgressWithMessage("Loading. Please wait...")

        // Decoding and file writes run on the Default dispatcher. Once await returns, the checkout
        // call and hideProgress run back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Save the selected pictures locally in the background before handing them to the print service.
            async(Dispatchers.Default) {
                for (asset: PKAsset in ViewerData.instance.selectedAssets) {
                    // Only pictures are printed; each selected picture must be a PKC_USBAsset, or
                    // the cast throws. One that cannot be decoded is left out.
                    if (asset.assetType == PKAsset.PKAssetType.kAssetPicture) {
                        // use closes the asset's stream after decoding.
                        val image = (asset as PKC_USBAsset).inputStream.use { BitmapFactory.decodeStream(it) } ?: continue
                        val path = getLocalBitmapPath(image)
                        printableAssets.add(FFImage(path))
                    }
                }
            }.await()

            // Receives the local PNG paths written by getLocalBitmapPath. The progress dialog is
            // hidden only after this call returns.
            FujifilmSPA.getInstance().checkout(activity, 307,
                 "YOUR_FUJIFILM_SPA_API_KEY",
                FujifilmSPA.SdkEnvironment.Production, null, true,
                printableAssets, null, FujifilmSPA.LaunchPage.Home, null)

            hideProgress()
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's external Pictures directory and returns its
     * absolute path, or null when the fragment has no context. The name includes the current time
     * in milliseconds, so successive calls normally get separate files.
     */
    @Throws(FileNotFoundException::class)
    fun getLocalBitmapPath(bmp : Bitmap) : String? {
        if (context == null) return null

        val directory: File? = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val fileName = "share_image_" + System.currentTimeMillis() + ".png"
        val imageFile = File(directory, fileName)

        // use closes the stream even if compress throws.
        FileOutputStream(imageFile).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return imageFile.absolutePath
    }
}
