/*
 * Robolectric tests that drive MainActivity through connecting a drive: the access dialogs, the
 * folder pick, the genuineness check, the Home tab, reset and unplugging. Each test makes a folder
 * in a temporary directory, hands it to TestDrive as the drive, and then steps the app with
 * TestDrive calls that answer dialogs, pick folders and wait for background work. After each step,
 * the test checks the app's state through the shared Preferences, PetPhotoSaver, ViewFilesLoader
 * and ViewerData objects and by reading the folder on disk. TestDrive.reset runs after every test.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.main.HomeFragment
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.NoDriveFragment
import com.seltemex.petphotosaver.main.backup.BackupRecords
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.Constants.DefaultSupportedBackupType
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** A drive plugged into the main screen of a signed-in user, with the stand-in documents provider. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {

    /**
     * Each test gets a fresh temporary folder, so files a test writes to its drive never reach
     * another test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * This is a getter, so each use fetches the application that Robolectric set up for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * This runs after every test, including failed ones, so the state set through TestDrive does
     * not carry into the next test.
     */
    @After fun unplug() = TestDrive.reset()

    /**
     * The order matters: the signed-in flag and the storage permission are set before
     * StartTest.launch, and MainActivity is built from the intent that the intro screen started,
     * then set up to the resumed state.
     */
    private fun mainScreen(): MainActivity {
        Preferences.setUserSignedIn(true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intro = StartTest.launch()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
    }

    /**
     * This returns whichever fragment fills the main container, that is, the tab content now
     * shown, or null if there is none.
     */
    private fun tab(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fgmt_main_container)

    /**
     * Setting selectedItemId goes through the navigation listener like a tap does, and
     * TestDrive.idle lets the fragment change finish before the caller looks at tab().
     */
    private fun select(main: MainActivity, item: Int) {
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = item
        TestDrive.idle()
    }

    /**
     * The latest dialog stays reachable after it closes, so the isShowing filter keeps a dismissed
     * dialog from satisfying the waits and checks below.
     */
    private fun shownDialog(): CustomAlertDialog? = (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.takeIf { it.isShowing }

    /**
     * This writes a real all-black image of size by size pixels with ImageIO, as PNG when the name
     * ends in .png and otherwise as JPEG, creating missing parent folders first.
     */
    private fun picture(file: File, size: Int = 64) {
        file.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), if (file.name.endsWith(".png")) "png" else "jpg", file)
    }

    @Test
    fun newDriveIsSetUpAfterTheAccessDialogsAndTheFolderPick() {
        val main = mainScreen()
        assertTrue(tab(main) is NoDriveFragment)
        val drive = tmp.newFolder("1A2B-3C4D")
        // This photo sits outside Backups, so the last assertion can show that it is not listed.
        picture(File(drive, "DCIM/cat.jpg"))

        TestDrive.plugIn(drive)
        // The first access dialog appears only after background work, so the test waits for it. By
        // then the default backup type has switched to the mounted drive.
        TestDrive.waitFor { shownDialog() != null }
        assertEquals(DefaultSupportedBackupType.PKMOUNTEDDRIVE, Preferences.getDefaultSupportedBackupType())
        assertEquals(main.getString(R.string.pkc_drive_permission_1), shownDialog()!!.message)
        shownDialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        TestDrive.idle()
        // After the app's own CustomAlertDialog, the next two prompts are platform AlertDialogs,
        // so they are read and clicked through ShadowAlertDialog.
        for (message in listOf(R.string.pkc_drive_permission_2, R.string.pkc_drive_permission_3)) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(main.getString(message), shadowOf(dialog).message)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            TestDrive.idle()
        }
        // The peek leaves the request queued. The test expects the open-document-tree action and
        // request code 42.
        val pick = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        assertEquals(42, pick.requestCode)
        TestDrive.pickFolder(main, TestDrive.treeUri())
        // Picking the folder starts the file search, and the assertions below would race it
        // without this wait.
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }

        assertTrue(PetPhotoSaver.isDrivePermissionGranted)
        // A successful pick stores the tree Uri and creates Backups plus exactly four data files
        // under Pet Photo Saver/Data.
        assertEquals(TestDrive.treeUri().toString(), Preferences.persistableUri)
        assertTrue(File(drive, "Backups").isDirectory)
        assertEquals(setOf("PPS.DID", "PPS.DAT", "PPS.RST", "PPS_PROFILES.JSON"), File(drive, "Pet Photo Saver/Data").list()!!.toSet())
        assertTrue(tab(main) is HomeFragment)
        // The new Backups folder lists itself: the drive's other photos are no backups.
        assertTrue(ViewerData.instance.assets.isEmpty())
    }

    @Test
    fun wrongFolderIsRefusedAndAccessAskedAgain() {
        val main = mainScreen()
        val drive = tmp.newFolder("1A2B-3C4D")
        File(drive, "DCIM").mkdir()
        TestDrive.plugIn(drive)
        TestDrive.answerAccessDialogs()

        // A subfolder instead of the drive root is refused: no Uri is stored and no Backups folder
        // is made.
        TestDrive.pickFolder(main, TestDrive.treeUri("DCIM"))
        assertEquals(main.getString(R.string.pkc_drive_permission_wrong_folder), shownDialog()!!.message)
        assertEquals("", Preferences.persistableUri)
        assertFalse(File(drive, "Backups").exists())

        // Confirming the refusal restarts the access flow at its first dialog, and permission
        // stays off.
        shownDialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        TestDrive.waitFor { shownDialog()?.message == main.getString(R.string.pkc_drive_permission_1) }
        assertFalse(PetPhotoSaver.isDrivePermissionGranted)
    }

    @Test
    fun driveThatIsNotGenuineGetsTheBuyDialog() {
        val main = mainScreen()
        val drive = tmp.newFolder("1A2B-3C4D")
        // When the drive fails the genuine check, the buy dialog is already showing, with no wait
        // needed.
        TestDrive.plugIn(drive, genuineUnlocked = false)

        val dialog = shownDialog()!!
        assertEquals(main.getString(R.string.pkc_drive_non_pps_drive), dialog.message)
        dialog.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        // Confirming opens WebViewActivity on the deals page passed as EXTRA_URL. The backup type
        // stays unknown and nothing is written to the drive.
        val buy = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, buy.component!!.className)
        assertEquals("https://vendor.example/pages/deals-and-promotions", buy.getStringExtra("EXTRA_URL"))
        assertEquals(DefaultSupportedBackupType.PKUNKNOWN, Preferences.getDefaultSupportedBackupType())
        assertFalse(File(drive, "Backups").exists())
    }

    @Test
    fun homeShowsDriveUseLastBackupAndThreePreviews() {
        val drive = tmp.newFolder("1A2B-3C4D")
        // Each backup gets a 200-pixel picture and a 32-pixel dotted thumbnail. Only the three
        // undotted names are expected as assets.
        for (name in listOf("dog1.jpg", "dog2.jpg", "cat.png")) {
            picture(File(drive, "Backups/$name"), 200)
            picture(File(drive, "Backups/.$name"), 32)
        }
        // The last backup date is written straight into the app's preferences three days back, so
        // Home must format home_last_backup with 3.
        app.getSharedPreferences("PetPhotoSaver", 0).edit()
            .putLong("lastBackupDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit()
        val main = mainScreen()
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        assertEquals(3, ViewerData.instance.assets.size)

        val home = tab(main)!!.requireView()
        // The expected value uses integer division, which truncates. For example, 37.5% usable
        // gives 37, so 63% is used. The check allows a difference of one.
        val used = 100 - drive.usableSpace * 100 / drive.totalSpace
        val progress = home.findViewById<ProgressBar>(R.id.pb_home).progress
        assertTrue("$progress% used, drive says $used%", Math.abs(progress - used) <= 1)
        assertEquals(main.getString(R.string.home_drive_storage, progress), home.findViewById<TextView>(R.id.tv_home_drive_storage).text)
        assertEquals(main.getString(R.string.home_last_backup, 3), home.findViewById<TextView>(R.id.tv_home_most_recent_backup).text)
        val previews = listOf(R.id.iv_home_preview_1, R.id.iv_home_preview_2, R.id.iv_home_preview_3).map { home.findViewById<CircleImageView>(it) }
        // Previews load asynchronously, so the test waits until each of the three holds a decoded
        // bitmap.
        TestDrive.waitFor { previews.all { it.drawable is BitmapDrawable } }

        // Switching tabs away and back rebuilds Home, which then reads the date just set and shows
        // Today.
        Preferences.updateLastBackupDate()
        select(main, R.id.navigation_photos)
        select(main, R.id.navigation_home)
        assertEquals("Today", tab(main)!!.requireView().findViewById<TextView>(R.id.tv_home_most_recent_backup).text)
    }

    @Test
    fun startBackupWithoutAccessAsksForAccessThenOpensTheSearch() {
        val main = mainScreen()
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        TestDrive.answerAccessDialogs()
        // A null pick is a cancelled folder choice. The app still reaches Home, but without drive
        // permission.
        TestDrive.pickFolder(main, null)
        TestDrive.waitFor { tab(main) is HomeFragment }
        assertFalse(PetPhotoSaver.isDrivePermissionGranted)

        // Without permission, Start Backup runs the access flow again, and granting it then opens
        // BackupSearcherActivity.
        tab(main)!!.requireView().findViewById<Button>(R.id.btn_home_start_backup).performClick()
        TestDrive.grantAccess(main)
        assertEquals(BackupSearcherActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun unpluggedDriveTabsFallBackToThePlaceholder() {
        val main = mainScreen()
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        TestDrive.grantAccess(main)
        TestDrive.waitFor { tab(main) is HomeFragment }

        // Unplugging swaps the shown tab for the placeholder and drops permission. Drive tabs
        // opened afterwards, such as Photos, also show the placeholder.
        TestDrive.unplug()
        assertTrue(tab(main) is NoDriveFragment)
        assertFalse(PetPhotoSaver.isDrivePermissionGranted)
        select(main, R.id.navigation_photos)
        assertTrue(tab(main) is NoDriveFragment)
    }

    @Test
    fun resetEmptiesTheBackupsAndForgetsWhatWasBackedUp() {
        val drive = tmp.newFolder("1A2B-3C4D")
        picture(File(drive, "Backups/dog1.jpg"))
        picture(File(drive, "Backups/.dog1.jpg"))
        // This is a record of an earlier backup of a phone photo, so the test can show that reset
        // clears the records as well as the files.
        BackupRecords(app).insert(ContentValues().apply {
            put(BackupRecords.ASSETNAME, "/sdcard/DCIM/dog1.jpg")
            put(BackupRecords.SERVICE, "BACKUP RECORDS")
        })
        val main = mainScreen()
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        select(main, R.id.navigation_settings)

        // Reset asks for confirmation and reports success only after its work finishes, hence the
        // wait. File.list includes dotted names, so thumbnails must be gone too.
        tab(main)!!.requireView().findViewById<View>(R.id.btn_settings_reset).performClick()
        assertEquals(main.getString(R.string.options_reset_confirm), shownDialog()!!.message)
        shownDialog()!!.findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        TestDrive.waitFor { shownDialog()?.message == main.getString(R.string.options_reset_success) }

        assertEquals(0, File(drive, "Backups").list()!!.size)
        assertEquals(0, BackupRecords(app).queryUploaded(null).count)
    }

    @Test
    fun driveFoldersAndFilesMadeThroughSafAreTheirOwnDocuments() {
        val main = mainScreen()
        val drive = tmp.newFolder("1A2B-3C4D")
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        val fs = PKC_FileSystem.getInstance()

        // A new folder lists its own (empty) content, not the drive's root.
        assertEquals(0, fs.rootDirectory.createDirectory("Album").listFiles().size)
        // A new file is a file; text written over a longer text leaves no tail.
        val records = fs.petProfileRecords
        assertFalse(records.isDirectory)
        assertTrue(records.writeData("[{\"id\":1,\"name\":\"Rex\"}]", false))
        assertTrue(records.writeData("[]", false))
        // The result is read back from disk, from the same JSON file that the first test saw
        // created.
        assertEquals("[]", File(drive, "Pet Photo Saver/Data/PPS_PROFILES.JSON").readText())
    }
}
