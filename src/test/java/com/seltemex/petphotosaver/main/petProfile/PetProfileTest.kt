/*
 * Runs the Pets tab end to end for a signed-in user: main is reached through StartTest.launch(),
 * TestDrive plugs in a temporary folder as the drive and grants access to it, and the tests seed
 * the drive's PPS_PROFILES.JSON before acting, then read it back afterwards. The helpers find
 * views in the fragment now in main's container, click and then idle the main looper, and use
 * TestDrive.waitFor for work done on background threads. Robolectric does not run started
 * activities, so the picker and the crop are built from captured intents, and their results are
 * fed back with receiveResult. @After clears TestDrive's static drive state and the selection
 * mode, so one test does not leak into the next. Native graphics mode lets real bitmaps be
 * encoded, decoded and read pixel by pixel.
 */
package com.seltemex.petphotosaver.main.petProfile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.StartTest
import com.seltemex.petphotosaver.TestDrive
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.petProfile.fragment.PetProfileCreateFragment
import com.seltemex.petphotosaver.main.petProfile.fragment.PetProfileViewAllFragment
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.photoPicker.PhotoPickerActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.stubs.MediaStoreProvider
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/** The Pets tab of a signed-in user with a drive (SAF stand-in), its screens and the photo picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetProfileTest {

    /**
     * Each test gets a new directory, which is deleted afterwards; the drive folder is made inside
     * it.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var pickerController: ActivityController<PhotoPickerActivity>
    private lateinit var drive: File
    /**
     * Recomputed from drive on each use; this is the same file the app reads and writes through
     * the documents provider.
     */
    private val records get() = File(drive, "Pet Photo Saver/Data/PPS_PROFILES.JSON")
    /**
     * Parsed again on each access, so it shows what the app wrote most recently.
     */
    private val stored get() = JSONArray(records.readText())
    /**
     * Far from Color.GRAY, which the backup pictures use, so near() can tell an avatar from a
     * backup.
     */
    private val green = Color.rgb(40, 160, 60)

    @Before
    fun setUp() {
        // The picker's media queries go to this provider, registered under the authority "media".
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Granted before any activity is built, so no permission request interrupts the flows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        // TestDrive uses the folder name as the volume's uuid and as the prefix of the tree
        // document id.
        drive = tmp.newFolder("1A2B-3C4D")
        // These are the files that profiles reference as "Backups/dog 1.jpg" and
        // "Backups/cat.jpg".
        for (name in listOf("dog 1.jpg", "cat.jpg")) picture(File(drive, "Backups/$name"), Color.GRAY)
    }

    @After
    fun unplug() {
        TestDrive.reset()
        setUserSelectingPhotos(false)
    }

    private fun picture(file: File, color: Int, width: Int = 640, height: Int = 480): File {
        file.parentFile!!.mkdirs()
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // JPEG is lossy, so colour checks on pictures made here go through near() and never
        // through equality.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    private fun profile(id: Int, name: String, vararg images: String, avatar: Int? = null) = JSONObject().put("id", id)
        .put("name", name).put("birth", "2018-03-01 10:00:00").put("gender", "male").put("owner", "ann@example.com")
        .put("images", JSONArray(images.toList())).put("avatar", avatar?.let {
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the centre of an avatar shown on screen equals the given colour
            // exactly; listShowsEachProfileAndOpensItsPhotos compares it with == Color.RED.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(it) }.compress(Bitmap.CompressFormat.PNG, 100, out)
            Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
        } ?: "")

    /** Signed in, with the drive (its profile file holding profiles) plugged in and opened; the Pets tab shown. */
    private fun petsTab(vararg profiles: JSONObject) {
        records.parentFile!!.mkdirs()
        // With no profiles the file is left empty, not written as an empty JSON array.
        records.writeText(if (profiles.isEmpty()) "" else JSONArray(profiles.toList()).toString())
        Preferences.setUserSignedIn(true)
        // The signed-in launcher starts MainActivity, and main is built from the intent it
        // captured.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(StartTest.launch()).nextStartedActivity).setup().get()
        // Plugged in after main exists, so main's receivers get the attach and mount broadcasts.
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        // Photo counts on the Pets tab rely on the drive search, so the tab opens only after the
        // loader has completed.
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        tab(R.id.navigation_pets)
    }

    private fun tab(id: Int) {
        // Setting the selected item runs the navigation listener, as a tap on the tab would.
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = id
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The `!!` fails the test if the container holds no fragment.
     */
    private fun top(): Fragment = main.supportFragmentManager.findFragmentById(R.id.fgmt_main_container)!!
    /**
     * Views are looked up in the top fragment, so after a navigation they come from the new
     * screen.
     */
    private fun <T : View> view(id: Int): T = top().requireView().findViewById(id)
    private fun click(id: Int) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(view<View>(id).performClick())
        idle()
    }
    /** Each view shows whole on the screen, once the screen has been asked to bring it into view. */
    private fun reachable(vararg ids: Int) = ids.forEach { id ->
        val v = view<View>(id)
        // Asks the scrolling parents to bring the whole view into view at once, with no animation.
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        val shown = Rect()
        // The resource entry name is the failure message; a visible height equal to the view's
        // height means the view is not clipped.
        assertTrue(main.resources.getResourceEntryName(id), v.height > 0 && v.getGlobalVisibleRect(shown) && shown.height() == v.height)
    }
    /**
     * Only rows the RecyclerView has laid out are returned.
     */
    private fun cells(id: Int): List<View> = view<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Throws NoSuchElementException when no laid-out row has that name.
     */
    private fun row(name: String): View = cells(R.id.rv_pet_profile_view_all).first { it.findViewById<TextView>(R.id.pet_name).text == name }
    /**
     * Each row as "name: count", for example "Rex: 2 photos".
     */
    private fun rowTexts(id: Int) = cells(id).map { it.findViewById<TextView>(R.id.pet_name).text.toString() + ": " +
            it.findViewById<TextView>(R.id.photo_count).text }
    /**
     * Null when the latest dialog is not a showing CustomAlertDialog, so waitFor can keep polling
     * dialog()?.message.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.takeIf { it.isShowing }
    /**
     * Null while the image is not yet a bitmap drawable, so a waitFor on it keeps polling.
     */
    private fun centre(image: ImageView) = (image.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
    /**
     * Sums the channel differences; for example green (40, 160, 60) against (43, 158, 62) gives 3
     * + 2 + 2 = 7, which passes, while Color.GRAY (136, 136, 136) gives 96 + 24 + 76 = 196, which
     * fails.
     */
    private fun near(a: Int?, b: Int) = a != null && Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) +
            Math.abs(Color.blue(a) - Color.blue(b)) < 30
    private fun storedImages(index: Int) = stored.getJSONObject(index).getJSONArray("images").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** Taps the avatar of the Create screen: the picker opens for request 306. */
    private fun openPicker(): Pair<PhotoPickerActivity, Intent> {
        click(R.id.iv_pet_profile_create_image)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(306, request.requestCode)
        // The controller is kept so that a test can recreate the picker later.
        pickerController = Robolectric.buildActivity(PhotoPickerActivity::class.java, request.intent).setup()
        return pickerController.get() to request.intent
    }

    /** Runs the crop the picker started (uCrop stand-in) and hands the results back as Android would. */
    private fun cropAndReturn(picker: PhotoPickerActivity, pickerRequest: Intent): File {
        // The picker must have started the crop under UCrop's request code.
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, request.requestCode)
        val crop = Robolectric.buildActivity(UCropActivity::class.java, request.intent).setup().get()
        // The crop activity finishes on its own once its background work is done.
        TestDrive.waitFor { crop.isFinishing }
        // The crop's result goes to the picker, which must then finish with OK.
        shadowOf(picker).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The picker's result goes to main under the picker's own request, 306.
        shadowOf(main).receiveResult(pickerRequest, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        idle()
        // The "uri" extra is read as a file path.
        return File(shadowOf(picker).resultIntent.getStringExtra("uri")!!)
    }

    @Test
    fun createWithAnAvatarFromTheGallery() {
        // A single photo in DCIM/Camera gives exactly one album, named "Camera".
        picture(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/rex.jpg"), green)
        // Tom has id 4, so the new profile's expected id is 5, one past it, and not the profile
        // count, which would be 2.
        petsTab(profile(4, "Tom"))
        click(R.id.btn_pet_profile_view_all_add)
        assertTrue(top() is PetProfileCreateFragment)
        reachable(R.id.iv_pet_profile_create_image, R.id.et_pet_profile_create_pet_name, R.id.et_pet_profile_create_pet_dob,
            R.id.btn_pet_profile_create_female, R.id.btn_pet_profile_create_create_profile)

        click(R.id.btn_pet_profile_create_create_profile)
        // With an empty name, Create shows the name error in place of saving.
        assertEquals(main.getString(R.string.pet_profile_name_error), dialog()!!.message)
        dialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()

        // The spaces around the name are expected to be trimmed, since the stored name is "Rex".
        view<EditText>(R.id.et_pet_profile_create_pet_name).setText(" Rex ")
        click(R.id.et_pet_profile_create_pet_dob)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2019, 4, 17) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("05/17/19", view<EditText>(R.id.et_pet_profile_create_pet_dob).text.toString())
        click(R.id.btn_pet_profile_create_female)

        val (picker, request) = openPicker()
        val albums = picker.supportFragmentManager.findFragmentByTag("libraryFragment")!!
        val albumList = albums.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestDrive.waitFor { albumList.childCount == 1 }
        assertEquals("Camera", albumList.getChildAt(0).findViewById<TextView>(R.id.albumName).text)
        albumList.getChildAt(0).performClick()
        idle()
        val photos = albums.childFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestDrive.waitFor { photos.childCount == 1 }
        photos.getChildAt(0).performClick()
        val avatar = cropAndReturn(picker, request)
        // The 640×480 gallery picture comes back from the crop as a 400×400 square.
        assertEquals(listOf(400, 400), BitmapFactory.decodeFile(avatar.path).let { listOf(it.width, it.height) })
        assertEquals(View.VISIBLE, view<View>(R.id.view_pet_profile_create_image_border).visibility)

        click(R.id.btn_pet_profile_create_create_profile)
        TestDrive.waitFor { top() is PetProfileViewAllFragment }
        assertEquals(listOf("Tom: 0 photos", "Rex: 0 photos"), rowTexts(R.id.rv_pet_profile_view_all))
        // The avatar loads asynchronously, so the test waits for the row image to turn green.
        TestDrive.waitFor { near(centre(row("Rex").findViewById(R.id.pet_image)), green) }
        val rex = stored.getJSONObject(1)
        // Gender comes from the Female button, and the new profile starts with no photos.
        assertEquals(listOf(5, "Rex", "female", 0), listOf(rex.getInt("id"), rex.getString("name"), rex.getString("gender"),
            rex.getJSONArray("images").length()))
        // Only the picked day is checked, not the time part.
        assertTrue(rex.getString("birth"), rex.getString("birth").startsWith("2019-05-17 "))
        // The stored avatar is Base64 image data; decoding it must give the cropped 400×400 green
        // picture.
        val stored = Base64.decode(rex.getString("avatar"), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(400, 400), listOf(stored.width, stored.height))
        assertTrue(near(stored.getPixel(200, 200), green))
    }

    /** With a camera app on the phone, Create → avatar → the picker's Camera tab: the picker, its request and the capture. */
    private fun openCamera(): Triple<PhotoPickerActivity, Intent, Intent> {
        // With no profiles, the empty state's create button leads to Create.
        petsTab()
        // Without a matching activity, the picker would find no camera app to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture" }
        })
        click(R.id.btn_pet_profile_view_all_empty_state_create)
        val (picker, request) = openPicker()

        // Choosing the Camera tab makes the picker start a capture, under request 305.
        picker.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_camera
        idle()
        val capture = shadowOf(picker).nextStartedActivityForResult
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, 305), listOf(capture.intent.action, capture.requestCode))
        return Triple(picker, request, capture.intent)
    }

    @Test
    fun cameraTabReturnsTheCapturedPhotoCropped() {
        val (picker, request, capture) = openCamera()
        // The camera app writes the photo where it is asked to, then answers OK.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written through the resolver to the output Uri the picker asked for.
        app.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(green) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        // Camera apps that write to EXTRA_OUTPUT answer with no data intent.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null)
        idle()

        val cropped = BitmapFactory.decodeFile(cropAndReturn(picker, request).path)
        // The 300×500 capture comes back from the crop as a 300×300 square.
        assertEquals(listOf(300, 300), listOf(cropped.width, cropped.height))
        assertTrue(near(cropped.getPixel(150, 150), green))
        assertEquals(View.VISIBLE, view<View>(R.id.view_pet_profile_create_image_border).visibility)
    }

    @Test
    fun cameraPhotoArrivesWhenThePickerWasRecreatedMeanwhile() {
        val (_, request, capture) = openCamera()
        app.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(green) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        // The picker is recreated while the camera app is in front (rotation, low memory): no second camera opens.
        val picker = pickerController.recreate().get()
        idle()
        // Drains every request the new instance started; generateSequence ends at the first null.
        assertTrue(generateSequence { shadowOf(picker).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
        // The capture result reaches the new instance under the original capture intent.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertTrue(near(BitmapFactory.decodeFile(cropAndReturn(picker, request).path).getPixel(150, 150), green))
    }

    @Test
    fun multiplePickStopsAtTheMaximumCount() {
        for (i in 1..5) picture(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/pet$i.jpg"), green)
        // Built directly with a cap of 3, with no main screen or drive involved.
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java,
            Intent(app, PhotoPickerActivity::class.java).putExtra("EXTRA_MAX_SELECTION_COUNT", 3)).setup().get()
        val albums = picker.supportFragmentManager.findFragmentByTag("libraryFragment")!!
        val albumList = albums.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestDrive.waitFor { albumList.childCount == 1 }
        albumList.getChildAt(0).performClick()
        idle()
        val photos = albums.childFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        TestDrive.waitFor { photos.childCount == 5 }
        // Five cells are tapped, but taps past the third add nothing.
        for (i in 0 until 5) photos.getChildAt(i).performClick()
        idle()
        assertEquals("3 Items Selected", albums.requireView().findViewById<TextView>(R.id.selectedCount).text)
        albums.requireView().findViewById<View>(R.id.doneButton).performClick()
        // Done returns exactly the three selected photos.
        assertEquals(3, shadowOf(picker).resultIntent.getStringArrayListExtra("uri_list")!!.size)
    }

    @Test
    fun cancelledCameraReturnsToTheGalleryTab() {
        val (picker, _, capture) = openCamera()
        shadowOf(picker).receiveResult(capture, Activity.RESULT_CANCELED, null)
        idle()

        // A cancelled capture switches the picker back to the gallery tab and removes the camera
        // fragment.
        assertEquals(R.id.navigation_gallery, picker.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals(null, picker.supportFragmentManager.findFragmentByTag("cameraFragment"))
        assertTrue(picker.supportFragmentManager.findFragmentByTag("libraryFragment")!!.isVisible)
    }

    @Test
    fun listShowsEachProfileAndOpensItsPhotos() {
        petsTab(profile(1, "Rex", "Backups/dog 1.jpg", "Backups/cat.jpg", avatar = Color.RED), profile(2, "Tom"))
        // Rows appear in the order stored in the file, each with the number of images in its
        // record.
        assertEquals(listOf("Rex: 2 photos", "Tom: 0 photos"), rowTexts(R.id.rv_pet_profile_view_all))
        assertEquals(View.GONE, view<View>(R.id.cl_pet_profile_view_all_empty_state).visibility)
        // The PNG avatar keeps its exact red, so equality is enough here.
        TestDrive.waitFor { centre(row("Rex").findViewById(R.id.pet_image)) == Color.RED }

        row("Rex").performClick()
        idle()
        assertEquals("Rex", view<TextView>(R.id.tv_profile_view_selected_pet_name).text)
        // The selected-pet screen shows Rex's name, photo count and one cell per stored image.
        assertEquals("2", view<TextView>(R.id.tv_pet_profile_view_selected_photo_count).text)
        assertEquals(2, cells(R.id.rv_pet_profile_view_selected).size)
        TestDrive.waitFor { centre(view(R.id.iv_pet_profile_view_selected_avatar)) == Color.RED }
    }

    @Test
    fun photosTabAddsTheSelectedPhotosToAProfile() {
        petsTab(profile(1, "Rex", "Backups/cat.jpg"), profile(2, "Tom"))
        tab(R.id.navigation_photos)
        click(R.id.select_button)
        // The drive holds two pictures, so both Backups photos are selected.
        for (cell in cells(R.id.rv_view_files)) cell.performClick()
        idle()
        click(R.id.btn_view_files_add_to_profile)
        // The chooser shows how many photos were selected.
        assertEquals("2", view<TextView>(R.id.tv_pet_profile_choose_selected_count).text)

        // Rex is the first row; it already holds cat.jpg, so only dog 1.jpg is new.
        cells(R.id.rv_pet_profile_choose)[0].performClick()
        TestDrive.waitFor { rowTexts(R.id.rv_pet_profile_choose)[0] == "Rex: 2 photos" }
        // Each photo once, stored relative to the drive's root and not encoded.
        assertEquals(setOf("Backups/cat.jpg", "Backups/dog 1.jpg"), storedImages(0).toSet())
        // The size check catches a duplicate entry that the set comparison above would hide.
        assertEquals(2, storedImages(0).size)
        click(R.id.app_bar_done_button)

        tab(R.id.navigation_pets)
        row("Rex").performClick()
        idle()
        // Both photos now show on Rex's screen.
        assertEquals(2, cells(R.id.rv_pet_profile_view_selected).size)
    }

    @Test
    fun selectedPhotosAreRemovedFromTheProfile() {
        petsTab(profile(1, "Rex", "Backups/dog 1.jpg", "Backups/cat.jpg"))
        row("Rex").performClick()
        idle()
        assertEquals("2", view<TextView>(R.id.tv_pet_profile_view_selected_photo_count).text)
        click(R.id.btn_pet_profile_view_selected_select)
        cells(R.id.rv_pet_profile_view_selected)[0].performClick()
        // The name of the single selected asset, read before removing, identifies the photo that
        // must leave the record.
        val removed = ViewerData.instance.selectedAssets.single().assetName
        click(R.id.btn_pet_profile_view_selected_remove)

        // The removal is saved asynchronously, so the test waits for the count to change.
        TestDrive.waitFor { view<TextView>(R.id.tv_pet_profile_view_selected_photo_count).text.toString() == "1" }
        assertTrue(storedImages(0).single() != "Backups/$removed")
        assertEquals(1, cells(R.id.rv_pet_profile_view_selected).size)
        assertEquals("Pet Profile", view<TextView>(R.id.tv_pet_profile_view_selected_title).text)
    }

    @Test
    fun manageRenamesThenDeletesAfterConfirmation() {
        petsTab(profile(1, "Rex", "Backups/cat.jpg"), profile(2, "Tom"))
        row("Rex").performClick()
        idle()
        click(R.id.btn_pet_profile_view_selected_manage_profile)
        reachable(R.id.iv_pet_profile_manage_image, R.id.et_pet_profile_manage_pet_name, R.id.et_pet_profile_manage_pet_dob,
            R.id.btn_pet_profile_manage_female, R.id.btn_pet_profile_manage_save, R.id.btn_pet_profile_manage_delete)
        // The stored birth "2018-03-01 10:00:00" is shown as MM/dd/yy.
        assertEquals("03/01/18", view<EditText>(R.id.et_pet_profile_manage_pet_dob).text.toString())
        view<EditText>(R.id.et_pet_profile_manage_pet_name).setText("Rexy")
        click(R.id.btn_pet_profile_manage_female)
        click(R.id.btn_pet_profile_manage_save)
        // The save runs asynchronously and reports success in a dialog.
        TestDrive.waitFor { dialog()?.message == "Pet profile was successfully updated" }
        dialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        val rex = stored.getJSONObject(0)
        // Birth and images stay as they were, because only the name and gender were edited.
        assertEquals(listOf("Rexy", "female", "2018-03-01 10:00:00", 1), listOf(rex.getString("name"), rex.getString("gender"),
            rex.getString("birth"), rex.getJSONArray("images").length()))

        click(R.id.btn_pet_profile_manage_delete)
        // Delete first asks for confirmation, and nothing is removed until OK is tapped.
        assertEquals(main.getString(R.string.pet_profile_delete_alert_message), dialog()!!.message)
        dialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        TestDrive.waitFor { top() is PetProfileViewAllFragment }
        assertEquals(listOf("Tom: 0 photos"), rowTexts(R.id.rv_pet_profile_view_all))
        // Only Tom's record, id 2, remains in the file.
        assertEquals(listOf(2), (0 until stored.length()).map { stored.getJSONObject(it).getInt("id") })
    }

    /**
     * The gender shown is the select button whose background was made from circle_selected.
     */
    private fun genderShown() = listOf(R.id.btn_pet_profile_manage_male_select, R.id.btn_pet_profile_manage_female_select)
        .filter { shadowOf(view<View>(it).background).createdFromResId == R.drawable.circle_selected }

    @Test
    fun manageShowsTheStoredGenderAndAFailedSaveChangesNothing() {
        petsTab(profile(1, "Rex"))
        row("Rex").performClick()
        idle()
        click(R.id.btn_pet_profile_view_selected_manage_profile)
        // profile() stores "male", so the male button is the one shown selected.
        assertEquals(listOf(R.id.btn_pet_profile_manage_male_select), genderShown())

        records.delete()  // the drive's profile file is gone: the save fails
        view<EditText>(R.id.et_pet_profile_manage_pet_name).setText("Rexy")
        click(R.id.btn_pet_profile_manage_female)
        click(R.id.btn_pet_profile_manage_save)
        TestDrive.waitFor { dialog()?.message == "There was an error updating the pet profile" }
        dialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        click(R.id.app_bar_back_button)
        // After the failed save, the selected-pet screen still shows the old name.
        assertEquals("Rex", view<TextView>(R.id.tv_profile_view_selected_pet_name).text)
        click(R.id.btn_pet_profile_view_selected_manage_profile)
        assertEquals("Rex", view<EditText>(R.id.et_pet_profile_manage_pet_name).text.toString())
        // Reopening Manage shows the old name and gender, so the failed save changed nothing in
        // memory either.
        assertEquals(listOf(R.id.btn_pet_profile_manage_male_select), genderShown())
    }

    @Test
    fun printLeavesOutAPictureThatCannotBeDecoded() {
        // The file has a picture's name but holds text, so it cannot be decoded.
        File(drive, "Backups/broken.jpg").writeText("not a picture")
        petsTab(profile(1, "Rex", "Backups/dog 1.jpg", "Backups/broken.jpg"))
        row("Rex").performClick()
        idle()
        click(R.id.btn_pet_profile_view_selected_select)
        for (cell in cells(R.id.rv_pet_profile_view_selected)) cell.performClick()
        click(R.id.btn_pet_profile_view_selected_print)
        // The print request, 307, is started after background work, so the test polls for it.
        TestDrive.waitFor { shadowOf(main).peekNextStartedActivityForResult()?.requestCode == 307 }
        val images = shadowOf(main).nextStartedActivityForResult.intent.getSerializableExtra("com.elsadex.libs.spa.EXTRA_IMAGES") as List<*>
        // Of the two selected photos, only the one that decodes is passed on.
        assertEquals(1, images.size)
        // The view pv_main is gone again once the request has been made.
        assertEquals(View.GONE, main.findViewById<View>(R.id.pv_main).visibility)
    }

    @Test
    fun noProfilesShowsTheEmptyStateAndItsCreateButton() {
        petsTab()
        assertEquals(View.VISIBLE, view<View>(R.id.cl_pet_profile_view_all_empty_state).visibility)
        // No profile is stored, so the list has no rows.
        assertEquals(0, cells(R.id.rv_pet_profile_view_all).size)
        click(R.id.btn_pet_profile_view_all_empty_state_create)
        assertTrue(top() is PetProfileCreateFragment)
    }

    @Test
    fun createFailsWhenTheDriveFileCannotBeWritten() {
        petsTab()
        // The file is deleted after main has loaded the profiles, so the later write of the new
        // profile fails.
        records.delete()
        click(R.id.btn_pet_profile_view_all_empty_state_create)
        view<EditText>(R.id.et_pet_profile_create_pet_name).setText("Rex")
        click(R.id.btn_pet_profile_create_create_profile)
        TestDrive.waitFor { dialog()?.message == "Error creating pet profile" }
        // On failure the Create screen stays open.
        assertTrue(top() is PetProfileCreateFragment)
        // The failed create leaves no profile in the in-memory list.
        assertEquals(0, PetProfileData.instance.profiles.size())
    }
}
