/*
 * Robolectric tests of the Photos tab, the full-screen viewer, and the share, copy, print, delete
 * and gifts actions on backups kept in a temporary-folder drive. Native graphics mode makes Bitmap
 * encoding, decoding and layout produce real pixels and sizes, which the width and byte checks
 * rely on. photosTab builds the drive with backup(), signs in, plugs in, grants access, waits for
 * ViewFilesLoader to complete and opens the tab. frame and cells then run the looper and a full
 * measure and layout, because the grid only has children after layout. ViewerData, ViewFilesLoader
 * and the selection flag are shared objects, so tearDown puts them back for the next test.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.main.copyToPhone.CopyToPhoneActivity
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoadingInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFragment
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFullScreenFragment
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFullScreenPageFragment
import com.seltemex.petphotosaver.main.viewFiles.fragment.isUserSelectingPhotos
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.utils.Tools
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.io.File
import java.io.FileOutputStream

/** The Photos tab on the backups of a stand-in drive, from the main screen of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * signedIn sets this, and it is replaced when a test recreates the activity. Using it before
     * signedIn throws.
     */
    private lateinit var main: MainActivity
    /**
     * The controller is kept so a test can recreate the activity later.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * photosTab sets this, so tests that never call photosTab must not use it.
     */
    private lateinit var drive: File

    /**
     * Selection mode and the view type live outside the activity and would survive into the next
     * test. They are set back to not selecting and the large three-column grid.
     */
    @After fun tearDown() {
        TestDrive.reset()
        setUserSelectingPhotos(false)
        ViewerData.instance.viewType = ViewerData.ViewType.LARGE_GRID
    }

    /** A backup as the app writes one: the file in Backups/ and its "." + name PNG thumbnail. */
    private fun backup(name: String) {
        val dir = File(drive, "Backups").apply { mkdirs() }
        // Every backup starts from one 120 by 90 brown bitmap. Videos instead copy the
        // brown_clip.mp4 test resource, and other names are compressed as PNG or JPEG by
        // extension.
        val bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(139, 90, 43)) }
        if (name.endsWith(".mp4")) {
            File(dir, name).writeBytes(javaClass.getResourceAsStream("/brown_clip.mp4")!!.readBytes())
        } else {
            val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            FileOutputStream(File(dir, name)).use { bmp.compress(format, 90, it) }
        }
        // The 32 by 24 thumbnail is always PNG, even for .jpg and .mp4 names. PNG is lossless, so
        // the quality value 0 does not degrade it.
        FileOutputStream(File(dir, ".$name")).use { Bitmap.createScaledBitmap(bmp, 32, 24, true).compress(Bitmap.CompressFormat.PNG, 0, it) }
    }

    /**
     * This runs only main-looper tasks that are already due. Background work is left to
     * TestDrive.waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A frame: runs the main looper, then measures and lays out the main screen. */
    private fun frame() {
        // The first idle applies pending fragment changes before measuring, and the last one runs
        // anything that layout posted.
        idle()
        val (root, screen) = main.window.decorView to main.resources.displayMetrics
        // The decor view gets exactly the screen size, which makes each grid cell's width the
        // screen width divided by the column count.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, screen.widthPixels, screen.heightPixels)
        idle()
    }

    /**
     * This mirrors the main-screen launch in DriveTest but keeps the controller for recreate().
     */
    private fun signedIn() {
        Preferences.setUserSignedIn(true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(StartTest.launch()).nextStartedActivity).setup()
        main = controller.get()
    }

    /** Signed in, the drive (with the given backups) plugged in and opened, then the Photos tab. */
    private fun photosTab(vararg backups: String, prepare: () -> Unit = {}): ViewFilesFragment {
        // prepare runs after the backups are written but before sign-in, so extra files such as
        // empty.jpg exist when the search runs.
        drive = tmp.newFolder("1A2B-3C4D")
        backups.forEach { backup(it) }
        prepare()
        signedIn()
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        tab(R.id.navigation_photos)
        // Draining the activities started so far means later started() calls see only what the
        // test itself triggers.
        started()
        return top() as ViewFilesFragment
    }

    /** The activities the main screen has started since last asked. */
    private fun started(): List<Intent> = generateSequence { shadowOf(main).nextStartedActivity }.toList()

    private fun tab(id: Int) {
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = id
        frame()
    }

    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fgmt_main_container)
    /**
     * performClick returns false when the view has no click listener, which fails the test. A
     * frame then lets the click take effect.
     */
    private fun click(id: Int) { assertTrue(main.findViewById<View>(id).performClick()); frame() }
    private fun title() = main.findViewById<TextView>(R.id.app_bar_title).text.toString()
    private fun grid(): RecyclerView = main.findViewById(R.id.rv_view_files)

    /** The grid's cells by the name of the backup each shows. */
    private fun cells(): Map<String, View> {
        // Only children laid out now are returned. Each is keyed through its adapter position into
        // ViewerData.assets, so this assumes the adapter order matches that list, and duplicate
        // names would collapse into one entry.
        frame()
        val rv = grid()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.associateBy { ViewerData.instance.assets[rv.getChildAdapterPosition(it)].assetName }
    }

    private fun selectInGrid(vararg names: String) {
        click(R.id.select_button)
        // A frame after each tap redraws the cells, so the next lookup finds the current views.
        names.forEach { assertTrue(cells().getValue(it).performClick()); frame() }
    }

    /**
     * This fails by cast if the latest dialog is not a CustomAlertDialog, and by assertion if it
     * is closed.
     */
    private fun dialog(): CustomAlertDialog = (ShadowDialog.getLatestDialog() as CustomAlertDialog).also { assertTrue(it.isShowing) }
    /** Until the delete's result shows: the answered dialog is closed and a new one is open. */
    private fun waitForResult() = TestDrive.waitFor { (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.let { it.isShowing &&
        it.message != main.getString(R.string.view_files_delete_second_message) } == true }
    /**
     * This only idles the looper and does no layout. Callers that then read cells get a frame
     * through cells().
     */
    private fun answer(dialog: CustomAlertDialog, button: Int) { dialog.findViewById<View>(button).performClick(); idle() }

    @Test
    fun gridShowsEachBackupOnceWithPlayMarksOnVideos() {
        // The zero-byte empty.jpg is not in the expected set, and leaving and reopening the tab
        // must not list any backup twice: the item count stays 3.
        photosTab("dog1.jpg", "cat.png", "clip.mp4") { File(drive, "Backups/empty.jpg").createNewFile() }
        tab(R.id.navigation_home)
        tab(R.id.navigation_photos)

        val cells = cells()
        assertEquals(3, grid().adapter!!.itemCount)
        assertEquals(setOf("dog1.jpg", "cat.png", "clip.mp4"), cells.keys)
        for ((name, cell) in cells) {
            assertEquals(name, if (name.endsWith(".mp4")) View.VISIBLE else View.GONE, cell.findViewById<View>(R.id.play_icon).visibility)
        }
        // Each cell shows the backup's "." + name thumbnail.
        for (asset in ViewerData.instance.assets) {
            // Each thumbnail Uri's document id is the drive folder's name, then a colon, then the
            // path to the dotted file.
            assertEquals("1A2B-3C4D:Backups/.${asset.assetName}", DocumentsContract.getDocumentId(Uri.parse((asset as PKC_USBAsset).thumbnailUrl)))
        }
        assertEquals("Backups", title())
        assertEquals(View.GONE, main.findViewById<View>(R.id.cl_view_files_empty_state).visibility)
    }

    @Test
    fun emptyDriveShowsTheEmptyStateWhoseButtonOpensTheBackupSearch() {
        photosTab()
        // With no backups the empty state shows, and its button starts only
        // BackupSearcherActivity.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cl_view_files_empty_state).visibility)
        click(R.id.btn_view_files_empty_state_start_saving)
        assertEquals(listOf(BackupSearcherActivity::class.java.name), started().map { it.component!!.className })
    }

    @Test
    fun viewOptionsSwitchBetweenSmallAndLargeGrid() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        // Each pass opens the view options and picks a row. On a 1080-pixel-wide screen, 6 columns
        // give 180-pixel cells and 3 give 360.
        val width = Tools.screenWidth
        for ((row, columns) in listOf(R.id.ll_view_options_small_grid to 6, R.id.ll_view_options_large_grid to 3, R.id.ll_view_options_small_grid to 6)) {
            click(R.id.app_bar_button)
            click(row)
            assertTrue(top() is ViewFilesFragment)
            assertEquals(columns, (grid().layoutManager as GridLayoutManager).spanCount)
            assertTrue(cells().values.all { it.width == width / columns })
        }
        // The choice stays when the tab is left and opened again.
        tab(R.id.navigation_home)
        tab(R.id.navigation_photos)
        assertEquals(6, (grid().layoutManager as GridLayoutManager).spanCount)
        assertTrue(cells().values.all { it.width == width / 6 })
    }

    @Test
    fun tapOpensFullScreenSwipesToTheNextAndPlaysTheVideo() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        val assets = ViewerData.instance.assets
        // Tapping the asset at index 1 opens the pager on page 1 of 3.
        assertTrue(cells().getValue(assets[1].assetName).performClick())
        frame()
        assertTrue(top() is ViewFilesFullScreenFragment)
        val pager = main.findViewById<ViewPager>(R.id.vp_view_files_full_screen)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)

        // For pages the pager already holds, instantiateItem returns the existing fragment, so the
        // views checked are the ones on screen.
        fun page(i: Int): View = (pager.adapter!!.instantiateItem(pager, i) as Fragment).requireView()
        var video = -1
        // Visiting pages 2, 1 and 0 creates every page and records which index holds the video,
        // because the asset order is not assumed.
        for (i in listOf(2, 1, 0)) {
            pager.currentItem = i  // a swipe to the next page, then back
            frame()
            val isVideo = assets[i].assetName.endsWith(".mp4")
            if (isVideo) video = i
            assertEquals(if (isVideo) View.VISIBLE else View.GONE, page(i).findViewById<View>(R.id.btn_view_files_full_screen_page_play).visibility)
        }
        pager.currentItem = video
        frame()
        val player = page(video).findViewById<VideoView>(R.id.vv_view_files_full_screen_page)
        assertTrue(page(video).findViewById<View>(R.id.btn_view_files_full_screen_page_play).performClick())
        assertTrue(player.isPlaying)
        assertEquals(View.VISIBLE, page(video).findViewById<View>(R.id.ll_view_files_full_screen_page_done).visibility)
        // The library's VideoView holds a platform VideoView as its first child, whose shadow
        // gives the Uri being played.
        assertEquals(assets[video].url, shadowOf(player.getChildAt(0) as android.widget.VideoView).videoURIString)
        // Swiping away pauses it.
        pager.currentItem = if (video == 0) 1 else video - 1
        frame()
        assertFalse(player.isPlaying)
        // Tapping a picture goes back to the grid.
        assertTrue(page(pager.currentItem).findViewById<View>(R.id.pv_view_files_full_screen_page).performClick())
        frame()
        assertTrue(top() is ViewFilesFragment)
    }

    @Test
    fun fullScreenPagesShowTheirBackupsAgainWhenTheScreenIsRecreated() {
        photosTab("dog1.jpg", "clip.mp4")
        assertTrue(cells().getValue("clip.mp4").performClick())
        frame()
        // recreate destroys and rebuilds the activity, and the FragmentManager restores the page
        // fragments.
        main = controller.recreate().get()
        frame()
        // Each restored page shows its backup again: the video's has a play button, the picture's none.
        val pages = main.supportFragmentManager.fragments.filterIsInstance<ViewFilesFullScreenPageFragment>()
        // Sorting works because View.VISIBLE is 0 and View.GONE is 8, so the video's page comes
        // first.
        assertEquals(listOf(View.VISIBLE, View.GONE), pages.map { it.requireView().findViewById<View>(R.id.btn_view_files_full_screen_page_play).visibility }.sorted())
        // The next search reaches only the screens that are there.
        ViewFilesLoader.instance.startSearching()
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        tab(R.id.navigation_photos)
        assertEquals(setOf("dog1.jpg", "clip.mp4"), cells().keys)
    }

    @Test
    fun aSecondSearchStartedWhileOneRunsIsIgnored() {
        photosTab("dog1.jpg")
        val calls = ArrayList<String>()
        // The listener records callbacks in the order they arrive.
        val listener = object : ViewFilesLoadingInterface {
            override fun viewFilesLoadingWasStarted() { calls.add("started") }
            override fun viewFilesLoadingWasCompleted() { calls.add("completed") }
            override fun viewFilesLoadingFailed() { calls.add("failed") }
        }
        ViewFilesLoader.instance.addInterface(listener)
        ViewFilesLoader.instance.startSearching()
        // The second call comes while the first search is still running.
        ViewFilesLoader.instance.startSearching()
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        // The listener is removed before the assertions, so it does not stay registered on the
        // shared loader.
        ViewFilesLoader.instance.removeInterface(listener)
        assertEquals(listOf("started", "completed"), calls)
        assertEquals(setOf("dog1.jpg"), cells().keys)
    }

    @Test
    fun selectCountsTheSelectionAndCancelClearsIt() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        click(R.id.select_button)
        // During selection, the toolbar and overlay show and the bottom navigation hides. The
        // overlay goes away once anything is selected, and the title uses the singular for one
        // item and the plural for two.
        assertEquals("Select Photos", title())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tb_view_files_select_options).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_view_files_toolbar_overlay).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btm_nvgtn_main).visibility)
        cells().getValue("dog1.jpg").performClick()
        assertEquals("1 Photo Selected", title())
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_view_files_toolbar_overlay).visibility)
        cells().getValue("clip.mp4").performClick()
        assertEquals("2 Photos Selected", title())
        assertEquals(View.VISIBLE, cells().getValue("clip.mp4").findViewById<View>(R.id.green_overlay).visibility)

        // Cancel sets selectedCount to 0, restores the title and navigation, and clears every
        // green overlay.
        click(R.id.cancel_button)
        assertEquals("Backups", title())
        assertEquals(0, ViewerData.instance.selectedCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tb_view_files_select_options).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btm_nvgtn_main).visibility)
        assertTrue(cells().values.all { it.findViewById<View>(R.id.green_overlay).visibility == View.GONE })
    }

    @Test
    fun shareHandsTheSelectedFilesToAChooser() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        selectInGrid("dog1.jpg", "cat.png")
        click(R.id.btn_view_files_share)
        // The chooser is started only after background work, so the test peeks without removing
        // it. started().single() then checks that exactly one activity was started.
        TestDrive.waitFor { shadowOf(main).peekNextStartedActivity() != null }

        val chooser = started().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals("image/*", share.type)
        val streams = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, streams.size)
        // Each is a content Uri that opens to the backup's bytes.
        val shared = streams.map { uri -> assertEquals("content", uri.scheme); app.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
        for (name in listOf("dog1.jpg", "cat.png")) {
            assertTrue(name, shared.any { it.contentEquals(File(drive, "Backups/$name").readBytes()) })
        }
    }

    @Test
    fun sharedCopiesOfOtgFilesGoThroughTheFileProvider() {
        val photos = photosTab()
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The bitmap is written out and returned as a content Uri under the app's provider
        // authority. The red pixel at the centre, 20,15, shows the copy decodes back intact.
        val uri = photos.getLocalBitmapUri(bmp)
        assertEquals("com.seltemex.petphotosaver.provider", uri.authority)
        val copy = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(Color.RED, copy.getPixel(20, 15))
    }

    @Test
    fun copyToPhoneCopiesTheSelectionIntoTheAlbum() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        selectInGrid("dog1.jpg", "clip.mp4")
        // Copy ends selection mode and starts CopyToPhoneActivity. That intent is then used to
        // build and run the copy screen.
        click(R.id.btn_view_files_copy)
        assertFalse(isUserSelectingPhotos())
        val started = started().single()
        assertEquals(CopyToPhoneActivity::class.java.name, started.component!!.className)

        val copy = Robolectric.buildActivity(CopyToPhoneActivity::class.java, started).setup().get()
        TestDrive.waitFor { (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.isShowing == true }
        assertEquals(copy.getString(R.string.copy_success_message), dialog().message)
        // Progress reads 2 of 2 and the bar reads 100. The album folder sits under public Pictures
        // and holds byte-identical copies.
        assertEquals(copy.getString(R.string.copying_progress, 2, 2), copy.findViewById<TextView>(R.id.tv_copy_to_phone_progress).text.toString())
        assertEquals(100, copy.findViewById<ProgressBar>(R.id.pb_copy_to_phone_progress).progress)
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.copy_album))
        assertEquals(setOf("dog1.jpg", "clip.mp4"), album.list()!!.toSet())
        for (name in album.list()!!) {
            assertArrayEquals(name, File(drive, "Backups/$name").readBytes(), File(album, name).readBytes())
        }
        // Confirming the success dialog finishes the copy screen.
        answer(dialog(), R.id.btn_custom_alert_positive)
        assertTrue(copy.isFinishing)
    }

    @Test
    fun printLeavesOutAPictureThatCannotBeDecoded() {
        // broken.jpg holds text, so it cannot decode. After selecting both files, printing waits
        // for an activity started for result with code 307, whose image list must hold only one
        // entry.
        photosTab("dog1.jpg") { File(drive, "Backups/broken.jpg").writeText("not a picture") }
        selectInGrid("dog1.jpg", "broken.jpg")
        click(R.id.btn_view_files_print)
        TestDrive.waitFor { shadowOf(main).peekNextStartedActivityForResult()?.requestCode == 307 }
        val images = shadowOf(main).nextStartedActivityForResult.intent.getSerializableExtra("com.elsadex.libs.spa.EXTRA_IMAGES") as List<*>
        assertEquals(1, images.size)
        // pv_main ends up hidden once the print screen has started.
        assertEquals(View.GONE, main.findViewById<View>(R.id.pv_main).visibility)
    }

    @Test
    fun deleteAsksTwiceThenRemovesTheFilesFromDriveAndGrid() {
        photosTab("dog1.jpg", "cat.png", "clip.mp4")
        selectInGrid("dog1.jpg", "clip.mp4")
        // The first prompt carries the count of 2, and a second confirmation follows. The result
        // arrives after background work, hence waitForResult.
        click(R.id.btn_view_files_delete)
        assertEquals(main.getString(R.string.view_files_delete_first_message, 2), dialog().message)
        answer(dialog(), R.id.btn_custom_alert_positive)
        assertEquals(main.getString(R.string.view_files_delete_second_message), dialog().message)
        answer(dialog(), R.id.btn_custom_alert_positive)
        waitForResult()

        assertEquals(main.getString(R.string.view_files_delete_success, 2), dialog().message)
        answer(dialog(), R.id.btn_custom_alert_positive)
        assertFalse(File(drive, "Backups/dog1.jpg").exists())
        assertFalse(File(drive, "Backups/clip.mp4").exists())
        // The unselected cat.png stays. After the delete the grid lists only it, and selection
        // mode has ended.
        assertTrue(File(drive, "Backups/cat.png").exists())
        assertEquals(setOf("cat.png"), cells().keys)
        assertEquals("Backups", title())
    }

    @Test
    fun deleteCountsFilesThatCouldNotBeDeletedAndKeepsThemListed() {
        photosTab("dog1.jpg", "cat.png")
        selectInGrid("dog1.jpg", "cat.png")
        // The file is removed after it was selected, so the delete fails for one of the two files.
        File(drive, "Backups/cat.png").delete()  // gone from the drive behind the app's back
        click(R.id.btn_view_files_delete)
        answer(dialog(), R.id.btn_custom_alert_positive)
        answer(dialog(), R.id.btn_custom_alert_positive)
        waitForResult()
        // The failure message gets 1 failed out of 2. The file that could not be deleted stays
        // listed.
        assertEquals(main.getString(R.string.view_files_delete_failed, 1, 2), dialog().message)
        answer(dialog(), R.id.btn_custom_alert_positive)
        assertEquals(setOf("cat.png"), cells().keys)
    }

    @Test
    fun giftsStartsSelectingInThePhotosTab() {
        photosTab("dog1.jpg")
        // With a drive, the gifts button switches navigation to Photos and starts selection mode
        // there, so one tap already selects.
        tab(R.id.navigation_gifts)
        click(R.id.buttonCreateCustomGifts)
        assertEquals(R.id.navigation_photos, main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId)
        assertTrue(top() is ViewFilesFragment)
        assertEquals("Select Photos", title())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tb_view_files_select_options).visibility)
        cells().getValue("dog1.jpg").performClick()
        assertEquals("1 Photo Selected", title())
    }

    @Test
    fun giftsWithoutADriveShowsTheError() {
        // No drive is plugged in, so the gifts button shows the error dialog. Selection mode stays
        // off and the Gifts tab stays selected.
        signedIn()
        tab(R.id.navigation_gifts)
        click(R.id.buttonCreateCustomGifts)
        assertEquals("No drive connected. Connect your Pet Photo Saver drive to start creating gifts.", dialog().message)
        assertFalse(isUserSelectingPhotos())
        assertEquals(R.id.navigation_gifts, main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId)
    }
}
