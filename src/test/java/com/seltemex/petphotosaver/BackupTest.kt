/*
 * Runs the backup flow and Help's scan-photo screen end to end under Robolectric on image files
 * written to the emulated shared storage. A MediaStoreProvider registered under the media
 * authority lists those files, and the app's own classifier labels them. Tests reach the main
 * screen through the launcher, plug in a temporary folder as a drive with TestDrive, then follow
 * the search, copier and completion screens, each of which finishes itself and starts the next.
 * Native graphics mode encodes, decodes and draws bitmaps for real, and the RealGetBitmap shadow
 * keeps MediaStore bitmaps real so the classifier sees actual colours. BackupData and TestDrive
 * are process-wide, so teardown resets both.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset
import com.seltemex.petphotosaver.main.HomeFragment
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.backup.BackupCopier
import com.seltemex.petphotosaver.main.backup.BackupCopierInterface
import com.seltemex.petphotosaver.main.backup.BackupData
import com.seltemex.petphotosaver.main.backup.BackupRecords
import com.seltemex.petphotosaver.main.backup.activity.BackupCompleteActivity
import com.seltemex.petphotosaver.main.backup.activity.BackupCopierActivity
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity
import com.seltemex.stubs.MediaStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Backup and Settings → Help → Advanced → Scan photo, on photos made here in the phone's
 * shared storage, served by the media store stand-in and classified by the app's own classifier.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BackupTest.RealGetBitmap::class])
class BackupTest {

    /** Robolectric's shadow of MediaStore.Images.Media.getBitmap returns a blank bitmap; this runs Android's own. */
    @Implements(MediaStore.Images.Media::class)
    class RealGetBitmap {
        /**
         * Shadow methods replacing static framework methods must be static, hence the companion
         * object with JvmStatic.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = reflector(Media::class.java).getBitmap(cr, url)
        }

        /**
         * A reflector view of the framework class: Static because getBitmap is a static method,
         * Direct to skip the shadow.
         */
        @ForType(MediaStore.Images.Media::class)
        interface Media {
            @Static @Direct
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap
        }
    }

    /** The media store with, first in each table, a row that has no file path. */
    class PathlessRowMediaStore : MediaStoreProvider() {
        /**
         * Puts one all-null row built from the requested projection in front of the real rows, so
         * the projection must not be null; the search must skip that row instead of failing on it.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MergeCursor(arrayOf(MatrixCursor(projection).apply { addRow(arrayOfNulls<Any>(projection!!.size)) },
                super.query(uri, projection, selection, selectionArgs, sortOrder)))
    }

    /**
     * Each test's drive is a subfolder of this folder.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The classifier picks out photos of this colour, as the searches below show, while the
     * sky-blue photo is left out.
     */
    private val brown = Color.rgb(139, 90, 43)
    /**
     * The provider instance, which the cancel test locks to hold up the search's query.
     */
    private lateinit var media: MediaStoreProvider

    @Before
    fun setUp() {
        // Registered under the media authority, so the app's MediaStore queries reach it.
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Granted up front, so the search and copier can read and write files with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        TestDrive.reset()
        // Found assets sit in a shared singleton, and clearing it keeps one test's results out of
        // the next.
        BackupData.instance.resetBackupData()
    }

    /** A photo of one colour in the camera folder; PNG keeps the colour exact. */
    private fun photo(name: String, color: Int): File {
        // The camera folder under the emulated external storage, which the searches find files in.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        dir.mkdirs()
        val file = File(dir, name)
        // 640 by 480, one colour throughout.
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(color)
        // Quality 95 affects only JPEG; PNG is lossless, so its pixels stay exact.
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(file).use { bmp.compress(format, 95, it) }
        return file
    }

    /**
     * Two brown (pet) photos, one with characters a drive name cannot keep, a sky-blue photo and a
     * 2 s brown clip (made with ffmpeg). Robolectric cannot decode video: its MediaMetadataRetriever
     * is handed the clip's frame (brown throughout) at the times the app asks for.
     */
    private fun phoneMedia(): List<File> {
        val photos = listOf(photo("rex.jpg", brown), photo("Bella & Max.jpg", brown), photo("sky.jpg", Color.rgb(135, 206, 235)))
        // Written into the same camera folder as the photos.
        val clip = File(photos[0].parentFile, "clip.mp4")
        javaClass.getResourceAsStream("/brown_clip.mp4")!!.use { input -> clip.outputStream().use { input.copyTo(it) } }
        val frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(brown) }
        for (time in listOf(0L, 1L, 1_000_000L, 1_999_000L)) ShadowMediaMetadataRetriever.addFrame(clip.path, time, frame) // µs
        return photos + clip
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signed in, from the launcher to the main screen. */
    private fun mainScreen(intent: Intent? = null): MainActivity {
        Preferences.setUserSignedIn(true)
        // With no intent given, whatever the launcher starts; signed in, that is MainActivity.
        val next = intent ?: shadowOf(StartTest.launch()).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun tab(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fgmt_main_container)

    private fun selectedTab(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId

    /** The main screen with a plugged-in drive that the app may use. */
    private fun driveReady(): MainActivity {
        val main = mainScreen()
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        TestDrive.grantAccess(main)
        // Waits for the home tab, which the main screen shows once the drive is usable.
        TestDrive.waitFor { tab(main) is HomeFragment }
        return main
    }

    private fun click(activity: Activity, id: Int) {
        // Checks that the view has a click listener, then runs whatever the click queued on the
        // main thread.
        assertTrue(activity.findViewById<View>(id).performClick())
        idle()
    }

    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity // the most recent
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Home → Start backup: the search screen. */
    private fun startBackup(main: MainActivity): BackupSearcherActivity {
        // Start backup on the home fragment; the assertion checks that it has a listener.
        assertTrue(tab(main)!!.requireView().findViewById<View>(R.id.btn_home_start_backup).performClick())
        return started(main, BackupSearcherActivity::class.java)
    }

    /** Each screen runs until it finishes and opens the next. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Each screen works in the background, so this polls until the current one finishes before
        // reading what it started.
        TestDrive.waitFor { from.isFinishing }
        return started(from, cls)
    }

    /**
     * Search, then copier, then the completion screen, each awaited in turn.
     */
    private fun backUp(main: MainActivity): BackupCompleteActivity =
        next(next(startBackup(main), BackupCopierActivity::class.java), BackupCompleteActivity::class.java)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Paths of the assets the search put in BackupData, as a set so order does not matter.
     */
    private fun found() = BackupData.instance.backupImages.map { it.filePath }.toSet()

    /**
     * Null unless the latest dialog is a custom alert that is still showing; a dismissed one does
     * not count.
     */
    private fun shownDialog() = (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.takeIf { it.isShowing }

    @Test
    fun searchShowsProgressAndFoundAndSkippedCounts() {
        // The third file, the sky photo, is unused.
        val (rex, bella, _, clip) = phoneMedia()
        val search = startBackup(driveReady())
        TestDrive.waitFor { search.isFinishing }

        // Three photos and a video: the percent counts the video too.
        assertEquals("100%", text(search, R.id.progressText))
        // Three found (the two pets and the clip) and one skipped (the sky photo).
        assertEquals(search.getString(R.string.searching_photos, 3, 1), text(search, R.id.tv_backup_searcher_files_found))
        assertEquals(setOf(rex.path, bella.path, clip.path), found())
    }

    @Test
    fun copyPutsEachPetInBackupsWithItsThumbnailAndARecord() {
        val (rex, bella, _, clip) = phoneMedia()
        // Taken before the backup, so the stored last backup date must not be older.
        val before = System.currentTimeMillis()
        backUp(driveReady())

        // Copies go into a Backups folder at the drive's root.
        val backups = File(TestDrive.folder, "Backups")
        // Bella & Max is stored with an underscore for the ampersand, and each copy gets a hidden
        // thumbnail named with a leading dot beside it.
        assertEquals(setOf("rex.jpg", ".rex.jpg", "Bella _ Max.jpg", ".Bella _ Max.jpg", "clip.mp4", ".clip.mp4"), backups.list()!!.toSet())
        for ((name, original) in listOf("rex.jpg" to rex, "Bella _ Max.jpg" to bella, "clip.mp4" to clip)) {
            // Each copy is byte for byte the same as its original.
            assertArrayEquals(original.readBytes(), File(backups, name).readBytes())
            val thumbnail = BitmapFactory.decodeFile(File(backups, ".$name").path)
            // Thumbnails fit within 224 pixels on each side, so the 640 by 480 photos are scaled
            // down.
            assertTrue(name, thumbnail.width in 1..224 && thumbnail.height in 1..224)
            val pixel = thumbnail.getPixel(100, 100) // the photo's brown, JPEG-close
            // Compares red, green and blue through shifts of 16, 8 and 0, allowing 4 either way
            // for JPEG loss.
            assertTrue(name, listOf(16, 8, 0).all { Math.abs((pixel shr it and 0xFF) - (brown shr it and 0xFF)) <= 4 })
        }
        // Null asks for every uploaded record.
        val records = BackupRecords(app).queryUploaded(null)
        // Reads ASSETNAME row by row until moveToNext returns false.
        val recorded = generateSequence { if (records.moveToNext()) records.getString(records.getColumnIndexOrThrow(BackupRecords.ASSETNAME)) else null }.toSet()
        // Records hold the full phone path of each file, not its name on the drive.
        assertEquals(setOf(rex.path, bella.path, clip.path), recorded)
        assertTrue(Preferences.lastBackupDate >= before)
    }

    @Test
    fun completionCountsThenViewFilesOrLaterAndASecondBackupCopiesNothing() {
        phoneMedia()
        val done = backUp(driveReady())
        // Three copied out of three.
        assertEquals(done.getString(R.string.backup_complete_files_copied, 3, 3), text(done, R.id.tv_backup_complete_files_copied))

        // View Files opens the main screen on the Photos tab, and Later opens it on Home.
        click(done, R.id.btn_backup_complete_view_files)
        assertEquals(R.id.navigation_photos, selectedTab(mainScreen(shadowOf(done).nextStartedActivity)))
        click(done, R.id.btn_backup_complete_later)
        val home = mainScreen(shadowOf(done).nextStartedActivity)
        assertEquals(R.id.navigation_home, selectedTab(home))

        // A second backup from the same home screen finds every file already recorded.
        val again = backUp(home)
        // Zero out of zero: nothing is left to copy.
        assertEquals(done.getString(R.string.backup_complete_files_copied, 0, 0), text(again, R.id.tv_backup_complete_files_copied))
        // Still six files, three copies and three thumbnails, so nothing was copied twice.
        assertEquals(6, File(TestDrive.folder, "Backups").list()!!.size)
    }

    @Test
    fun cancelDuringTheSearchClosesItAndNoCopyStarts() {
        phoneMedia()
        val main = driveReady()
        // The media store is held busy, so the search is still at its first query when the user cancels.
        val search = synchronized(media) {
            val search = startBackup(main)
            // Cancel asks first, and the search goes on until this is confirmed.
            click(search, R.id.btn_backup_searcher_cancel)
            assertEquals(search.getString(R.string.searching_cancel_confirm), shownDialog()!!.message)
            // Confirmed while the lock is still held and the search's query is still waiting.
            shownDialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
            search
        }
        // Leaving the lock lets the query return; the search then notices it was cancelled and
        // finishes.
        TestDrive.waitFor { search.isFinishing }
        // Drains every intent the search started, and none of them may be the copier.
        val started = generateSequence { shadowOf(search).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.contains(BackupCopierActivity::class.java.name))
        // A cancelled search leaves no results in BackupData.
        assertTrue(found().isEmpty())
    }

    @Test
    fun driveFullShowsItsTextAndDialog() {
        val first = photo("rex.jpg", brown)
        photo("max.jpg", brown)
        // At least 2049 bytes, so two of these same-colour photos together (4098 or more) exceed
        // one 4096-byte block, and at most 4096, so one fits.
        assertTrue(first.length() in 2049..4096)
        val main = driveReady()
        // The drive has one 4096-byte block left: room for one photo of the two.
        ShadowStatFs.registerStats(TestDrive.treeUri().toString(), 1000, 1, 1)
        val copier = next(startBackup(main), BackupCopierActivity::class.java)
        TestDrive.waitFor { copier.isFinishing }
        // The controller is kept so the screen can be recreated below.
        val screen = Robolectric.buildActivity(BackupCompleteActivity::class.java, shadowOf(copier).nextStartedActivity).setup()
        val done = screen.get()

        // One copied out of two.
        assertEquals(done.getString(R.string.backup_complete_files_copied, 1, 2), text(done, R.id.tv_backup_complete_files_copied))
        assertEquals(done.getString(R.string.backup_complete_failure), text(done, R.id.tv_backup_complete_status))
        // The dialog's count here is 1.
        assertEquals(done.getString(R.string.backup_complete_drive_full, 1), shownDialog()!!.message)
        // Its positive button opens the deals page in the app's web view.
        shownDialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        val deals = shadowOf(done).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, deals.component!!.className)
        assertEquals("https://app.example/pages/deals-and-promotions", deals.getStringExtra("EXTRA_URL"))

        // Turned while it is shown, the screen keeps this backup's result.
        val turned = screen.recreate().get()
        // After recreation, the text and the dialog come from this backup's result, not from a new
        // run.
        assertEquals(done.getString(R.string.backup_complete_files_copied, 1, 2), text(turned, R.id.tv_backup_complete_files_copied))
        assertEquals(done.getString(R.string.backup_complete_drive_full, 1), shownDialog()!!.message)
    }

    @Test
    fun eachCopiedFileIsReportedAsItself() {
        val photos = listOf(photo("rex.jpg", brown), photo("max.jpg", brown))
        driveReady()
        // Filled directly without a search, so the copier works on exactly these two files.
        for (file in photos) BackupData.instance.backupImages.add(PKPhoneAsset(file, PKAsset.PKAssetType.kAssetPicture, "Camera"))
        val reported = ArrayList<String>()
        var ended = false
        // Only the copy reports and completion are recorded; the other callbacks do nothing.
        BackupCopier(object : BackupCopierInterface {
            override fun backupCopierDidStart() {}
            override fun backupFileFailed(asset: PKPhoneAsset) {}
            override fun backupCopierAssetCopied(asset: PKPhoneAsset) { reported.add(asset.assetName) }
            override fun backupCopierComplete() { ended = true }
            override fun backupCopierFailed() {}
            override fun backupCopierCancelled() {}
        }).startBackup()
        // The main thread is busy until both are copied, so both reports wait in its queue.
        val end = System.currentTimeMillis() + 10000
        // Counts records without running the looper, so both copy reports are still queued when
        // copying ends.
        while (BackupRecords(app).queryUploaded(null).use { it.count } < 2) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(10)
        }
        // TestDrive.waitFor lets the queued reports run; completion comes after both of them.
        TestDrive.waitFor { ended }
        // Each report names its own file, in copy order, rather than one asset twice.
        assertEquals(listOf("rex.jpg", "max.jpg"), reported)
    }

    @Test
    fun mediaRowsWithoutAFilePathArePassedOver() {
        val rex = photo("rex.jpg", brown)
        // Replaces the provider registered in setUp under the same authority.
        Robolectric.setupContentProvider(PathlessRowMediaStore::class.java, "media")
        val search = startBackup(driveReady())
        TestDrive.waitFor { search.isFinishing }

        // Only the real photo is found; the pathless row is passed over.
        assertEquals(setOf(rex.path), found())
    }

    @Test
    fun aClipWhosePetAppearsAfterItsFirstSecondIsFound() {
        // A 6 s clip: its MP4 movie header (6000 units of 1 ms), grass in its first second, then a dog.
        val clip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/dog.mp4")
        clip.parentFile!!.mkdirs()
        // A moov box of 36 bytes, 8 of header around a 28-byte mvhd that holds 8 of header plus
        // five 4-byte fields; a duration of 6000 at a timescale of 1000 makes 6 s.
        DataOutputStream(clip.outputStream()).use { out ->
            out.writeInt(36); out.writeBytes("moov"); out.writeInt(28); out.writeBytes("mvhd")
            for (field in listOf(0, 0, 0, 1000, 6000)) out.writeInt(field) // version, created, modified, timescale, duration
        }
        // Times are in microseconds: green at 0, brown at 3 s and at 5.999 s, so the pet shows
        // only in frames after the first second.
        val frames = mapOf(0L to Color.rgb(60, 140, 50), 3_000_000L to brown, 5_999_000L to brown)
        for ((time, color) in frames) ShadowMediaMetadataRetriever.addFrame(clip.path, time,
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        val search = startBackup(driveReady())
        TestDrive.waitFor { search.isFinishing }

        assertEquals(setOf(clip.path), found())
    }

    @Test
    fun onlyAPetScoreOf89OrMoreIsPickedOut() {
        // Just below the cut, so it must be left out.
        photo("tabby.png", Color.rgb(160, 120, 96)) // pet 88.2
        val ginger = photo("ginger.png", Color.rgb(160, 120, 90)) // pet 90.8
        val search = startBackup(driveReady())
        TestDrive.waitFor { search.isFinishing }

        // Only the photo scoring above 89 is picked out.
        assertEquals(setOf(ginger.path), found())
        // The stored probability is the score in percent, read from the only found asset, ginger.
        assertEquals(90.8f, (BackupData.instance.backupImages[0] as PKPhoneAsset).tfResult!!.probability, 0.1f)
    }

    @Test
    fun onlyARecordOfTheSamePathFromTheBackupServiceCountsAsBackedUp() {
        val quoted = photo("Rex's.jpg", brown)
        val max = photo("max.jpg", brown)
        // Rex's path is recorded by the backup service, Max's by another service.
        for ((path, service) in listOf(quoted.path to "BACKUP RECORDS", max.path to "SHARE")) {
            // The apostrophe in Rex's path must not break the record lookup.
            BackupRecords(app).insert(ContentValues().apply { put(BackupRecords.ASSETNAME, path); put(BackupRecords.SERVICE, service) })
        }
        val search = startBackup(driveReady())
        TestDrive.waitFor { search.isFinishing }

        // Rex's counts as backed up, while Max's record from the other service does not.
        assertEquals(setOf(max.path), found())
        // One found and one skipped: the skipped one is the backed-up Rex's.
        assertEquals(search.getString(R.string.searching_photos, 1, 1), text(search, R.id.tv_backup_searcher_files_found))
    }

    @Test
    fun scanPhotoShowsTheTopTwoLabels() {
        photo("rex.jpg", brown)
        val main = mainScreen()
        // Selects Settings through the navigation view, as a tap would.
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_settings
        idle()
        click(main, R.id.btn_settings_help)
        click(main, R.id.btn_help_advanced)
        // A drive set up while Advanced is open: its folder pick (request 42) is not this screen's photo.
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        // Granting access answers a folder pick on the same activity that hosts Help.
        TestDrive.grantAccess(main)
        click(main, R.id.btn_help_scan_photo)

        // Scan photo starts a gallery pick and waits for its result.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery answers with the photo's row in the media store.
        val id = app.contentResolver.query(pick.intent.data!!, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // Answers the pick with the content URI of the single photo's row, as a gallery would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(pick.intent.data!!, id)))
        idle()

        // One line per label, and only the top two are shown.
        val lines = main.findViewById<TextView>(R.id.tv_help_image_prediction).text.trim().lines()
        assertEquals(2, lines.size)
        // The number after " - " on each line is that label's percentage.
        val (pet, other) = lines.map { it.substringAfter(" - ").toFloat() }
        assertTrue(lines[0], lines[0].startsWith("pet - ") && pet > 95f)
        assertTrue(lines[1], lines[1].startsWith("other - "))
        // The two percentages sum to 100 within 0.01.
        assertEquals(100f, pet + other, 0.01f)
    }
}
