/*
 * Drives the main screen's Settings tab in Robolectric as a signed-in user. Each test clicks rows
 * and then checks the fragment in the main container, its app-bar title, dialogs, started intents
 * and stored preferences. The companion's helpers are also used by other test classes. newProcess
 * and endProcess reset singletons and manage one shared ApiServer, along with the system property
 * that holds its url. mainScreen builds MainActivity from the launcher's intent, and idle drains
 * the main looper after each click. Every test runs between setUp and tearDown, which call
 * newProcess and then TestDrive.reset followed by endProcess.
 */
package com.seltemex.petphotosaver.main.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.StartTest
import com.seltemex.petphotosaver.TestDrive
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.onboarding.VideoPlayerFragment
import com.seltemex.petphotosaver.utils.BackupType
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.PKLogger
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebFragment
import com.seltemex.stubs.ApiServer
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.LinkedList
import java.util.zip.ZipInputStream

/** The Settings tab and the screens it opens, run from the main screen as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    companion object {
        /**
         * Shared by every test and test class that uses this companion. Null means no server is
         * running, so newProcess starts one and endProcess stops and clears it.
         */
        private var server: ApiServer? = null

        /**
         * A new process: the library and logger singletons hold the previous test's context and
         * storage folder, which a real process never carries over. The app's API server (the
         * push-device registration at the main screen's start) is the stand-in, stubs: ApiServer.
         */
        fun newProcess() {
            // Setting the static singleton field to null through reflection makes the next AppRate
            // use build a fresh instance against the current application context.
            AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
            // Clearing the logging directory and replacing logFiles with an empty list removes the
            // previous test's folder and file list from the shared PKLogger instance.
            PKLogger::class.java.getDeclaredField("_loggingDirectory").apply { isAccessible = true }.set(PKLogger.instance, null)
            PKLogger::class.java.getDeclaredField("logFiles").apply { isAccessible = true }.set(PKLogger.instance, LinkedList<Any>())
            // The server starts only once per process cycle. A second newProcess while one is
            // running, as endProcess makes, keeps the same server and property.
            if (server == null) server = ApiServer.start().also { System.setProperty("petphotosaver.api.url", it.url) }
        }

        /** Ends the process: later tests start afresh (the rate prompt keeps its launches). */
        fun endProcess() {
            // Called here only for its singleton resets, since server is normally non-null by now.
            // If no server was running, it starts one that the lines below stop again.
            newProcess()
            System.clearProperty("petphotosaver.api.url")
            server?.stop()
            server = null
        }

        /** Signed in, started at the launcher, then the main screen from the intent it sends. */
        fun mainScreen(storagePermission: Boolean = false): MainActivity {
            // Set before StartTest.launch, so the launcher already sees a signed-in user when it
            // decides what to start.
            Preferences.setUserSignedIn(true)
            // Granted on the application's shadow, so the permission holds for every activity
            // built afterwards in the same test.
            if (storagePermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Takes the intent the launcher started, so MainActivity receives the action and
            // extras it would get in the app.
            val next = shadowOf(StartTest.launch()).nextStartedActivity
            // setup() drives the activity through create, start, resume and visible, so it is on
            // screen when returned.
            return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        }

        /**
         * Runs every task queued on the main looper. Clicks that post fragment transactions need
         * this before their result is read.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * The !! makes a test fail with a NullPointerException if the container holds no fragment.
         */
        fun MainActivity.top(): Fragment = supportFragmentManager.findFragmentById(R.id.fgmt_main_container)!!

        fun MainActivity.click(id: Int) {
            // Looks the id up in the top fragment's view, not the activity's, so only that
            // screen's buttons are reachable. A missing id throws rather than failing an
            // assertion.
            top().requireView().findViewById<View>(id).performClick()
            idle()
        }

        /**
         * Read from the top fragment's own view, so each screen must carry its own app_bar_title.
         */
        fun MainActivity.title() = top().requireView().findViewById<TextView>(R.id.app_bar_title).text.toString()

        /** Title and message of the CustomAlertDialog on screen. */
        fun alert(): Pair<String, String> {
            // getLatestDialog returns the most recently created dialog even after it is dismissed,
            // so the isShowing check proves it is still up.
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            return dialog.findViewById<TextView>(R.id.tv_custom_alert_title).text.toString() to
                dialog.findViewById<TextView>(R.id.tv_custom_alert_message).text.toString()
        }

        /**
         * Gives the resource id the drawable was created from; toggles and threshold buttons are
         * compared by this id. The cast throws for any view that is not an ImageButton.
         */
        fun drawableOf(button: View) = shadowOf((button as ImageButton).drawable).createdFromResId
    }

    /**
     * A fresh folder for each test, used below as the root of a plugged-in drive.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun setUp() = newProcess()

    @After
    fun tearDown() {
        // Undoes any drive plugged in during the test before the process state and server are torn
        // down.
        TestDrive.reset()
        endProcess()
    }

    /**
     * Selecting the bottom navigation item and idling puts SettingsFragment in the container. Both
     * asserts guard every test that starts here.
     */
    private fun settingsTab(storagePermission: Boolean = false): MainActivity {
        val main = mainScreen(storagePermission)
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_settings
        idle()
        assertTrue(main.top() is SettingsFragment)
        assertEquals("Settings", main.title())
        return main
    }

    /**
     * onBackPressed pops a screen pushed over Settings, and idle lets the pop complete before the
     * next lookup.
     */
    private fun MainActivity.back() {
        onBackPressed()
        idle()
    }

    @Test
    fun settingsRowsOpenTheirScreens() {
        val main = settingsTab(storagePermission = true)

        main.click(R.id.btn_settings_account)
        assertTrue(main.top() is AccountFragment)
        assertEquals("My Account", main.title())
        main.back()

        main.click(R.id.btn_settings_backup_options_arrow)
        val options = main.top() as BackupOptionsFragment
        // Choosing animal options keeps the same BackupOptionsFragment instance on top. The
        // identity check fails if a click replaced it.
        for (id in listOf(R.id.btn_backup_options_dog, R.id.btn_backup_options_small_animals)) main.click(id)
        assertTrue(main.top() === options)
        // On this screen, the app-bar back button rather than system back returns to Settings.
        main.click(R.id.app_bar_back_button)
        assertTrue(main.top() is SettingsFragment)

        main.click(R.id.btn_settings_additional_drive)
        val page = main.top() as WebFragment
        // The deals page keeps the Settings title while its WebView loads the shop page.
        assertEquals("Settings", main.title())
        assertEquals("https://shop.example/pages/deals-and-promotions",
            shadowOf(page.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        main.click(R.id.app_bar_back_button)

        main.click(R.id.btn_settings_instructions)
        assertEquals("How to Use Pet Photo Saver", main.title())
        main.back()

        main.click(R.id.btn_settings_version_arrow)
        assertEquals("Version 1.3.34 (Unknown)" to "© ${Calendar.getInstance().get(Calendar.YEAR)} Pet Photo Saver", alert())
        // Dismissed so that later isShowing checks apply to the next dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss()
        // With a mounted drive plugged in, the Version alert names its SAF backup type.
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        // Once the drive is detected, the app asks for access to it.
        TestDrive.waitFor { (ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.isShowing == true }
        // The row itself, not only its arrow, opens the Version alert.
        main.click(R.id.btn_settings_version)
        assertEquals("Version 1.3.34 (SAF)", alert().first)
        ShadowDialog.getLatestDialog().dismiss()

        main.click(R.id.btn_settings_help)
        assertEquals("Help", main.title())
        main.back()

        main.click(R.id.btn_settings_reset)
        assertEquals("Attention" to main.getString(R.string.options_reset_confirm), alert())
        // The negative button cancels the reset, which keeps Settings on top for the logout check.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_custom_alert_negative).performClick()
        main.click(R.id.btn_settings_logout)
        assertEquals("Attention" to main.getString(R.string.options_sign_out_confirm), alert())
        // Showing the sign-out confirmation leaves Settings in place.
        assertTrue(main.top() is SettingsFragment)
    }

    @Test
    fun backAfterATabSwitchLeavesTheMainScreen() {
        val main = settingsTab()
        main.click(R.id.btn_settings_account)
        // Switches tabs while Account is open. The back press that follows then finishes
        // MainActivity instead of returning to Account.
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_gifts
        idle()
        main.back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun instructionsPlayTheVideoAndOpenHelp() {
        val main = settingsTab()
        main.click(R.id.btn_settings_instructions_arrow)

        main.click(R.id.btn_instructions_play)
        val player = main.top() as VideoPlayerFragment
        val video = shadowOf(player.requireView().findViewById<VideoView>(R.id.video_view))
        // The video is a raw resource, addressed by the package name and its resource id.
        assertEquals("android.resource://com.seltemex.petphotosaver/${R.raw.promo_video}", video.videoURIString)
        // The START state means start() was called on the VideoView once the player opened.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.currentVideoState)
        // The video ends: the player goes back to the instructions.
        video.onCompletionListener.onCompletion(null)
        // Lets the navigation posted by the completion listener run before the top fragment is
        // checked.
        idle()
        assertTrue(main.top() is InstructionsFragment)

        main.click(R.id.btn_instructions_help)
        assertTrue(main.top() is HelpFragment)
    }

    @Test
    fun helpContactSupportOpensItsPage() {
        val main = settingsTab()
        main.click(R.id.btn_settings_help_arrow)
        main.click(R.id.btn_help_contact_support)
        val page = main.top() as WebFragment
        assertEquals("Contact Support", main.title())
        assertEquals("https://support.example/pages/help",
            shadowOf(page.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Back from the support page returns to Help, the screen that opened it.
        main.click(R.id.app_bar_back_button)
        assertTrue(main.top() is HelpFragment)
    }

    @Test
    fun helpEmailsTheZippedLogs() {
        // A log left by an earlier session, and storage permission, so the launcher starts a session.
        val logDir = File(Environment.getExternalStorageDirectory(), "PKLog").apply { mkdirs() }
        // Written before the main screen starts, so the file already exists when the session
        // begins and is zipped as the first entry.
        File(logDir, "pkc_android_log_2024-01-01_10:00:00.txt").writeText("earlier session")
        val main = settingsTab(storagePermission = true)
        // The session's thread writes the host's error log (logcat, stood in for by stubs/bin).
        TestDrive.waitFor { logDir.listFiles()!!.any { it.readText().startsWith("PK-Connect Debug Info") } }
        main.click(R.id.btn_settings_help)

        // Drops the intents started so far, so nextStartedActivity returns the send intent.
        shadowOf(main).clearNextStartedActivities()
        main.click(R.id.btn_help_email_log)
        val send = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(listOf("help@support.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The attachment is a content URI served by the app's FileProvider, not a file path.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.seltemex.petphotosaver.provider/pk_logs/pkc_android_log.zip", uri.toString())
        // The mail app reads the attachment through the FileProvider.
        val entries = ArrayList<Pair<String, String>>()
        // Reads entries until nextEntry returns null. readBytes stops at the end of the current
        // entry, so each entry's text is read separately.
        ZipInputStream(main.contentResolver.openInputStream(uri)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries.add(entry.name to zip.readBytes().toString(Charsets.UTF_8))
            }
        }
        // Order is checked by index: the earlier session comes first, then the current session's
        // log, and there are exactly two entries.
        assertEquals("pkc_android_log_2024-01-01_10:00:00.txt" to "earlier session", entries[0])
        assertTrue(entries[1].first.startsWith("pkc_android_log_2"))
        assertTrue(entries[1].second.startsWith("PK-Connect Debug Info"))
        assertEquals(2, entries.size)
    }

    @Test
    fun helpEmailShowsTheErrorWithoutLogsOrMailApp() {
        // No storage permission: the launcher starts no logging session, so there is nothing to send.
        val main = settingsTab()
        main.click(R.id.btn_settings_help)
        shadowOf(main).clearNextStartedActivities()
        main.click(R.id.btn_help_email_log_arrow)
        // Without logs, no send intent is started and only the alert appears.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Error" to main.getString(R.string.help_email_logs_error), alert())
        ShadowDialog.getLatestDialog().dismiss()

        // A log, but no app on the phone that can send it.
        val again = settingsTab(storagePermission = true)
        again.click(R.id.btn_settings_help)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The screen reports this with the same error alert as the no-logs case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        again.click(R.id.btn_help_email_log)
        assertEquals("Error" to main.getString(R.string.help_email_logs_error), alert())
    }

    @Test
    fun helpTogglesFlipWhatTheBackupSearchReads() {
        val main = settingsTab()
        main.click(R.id.btn_settings_help)
        val help = main.top().requireView()
        // Photos start enabled.
        assertEquals(R.drawable.toggle_on, drawableOf(help.findViewById(R.id.btn_help_photo_toggle)))

        main.click(R.id.btn_help_photo_toggle)
        // Each toggle flips only its own preference, so video stays on.
        assertFalse(Preferences.isPhotosEnabled())
        assertTrue(Preferences.isVideoEnabled())
        assertEquals(R.drawable.toggle_off, drawableOf(help.findViewById(R.id.btn_help_photo_toggle)))
        main.click(R.id.btn_help_video_toggle)
        assertFalse(Preferences.isVideoEnabled())

        // Opened again, Help shows the stored state.
        main.back()
        // The newly opened Help reads the stored preferences, so both toggles show off.
        main.click(R.id.btn_settings_help)
        val again = main.top().requireView()
        assertEquals(R.drawable.toggle_off, drawableOf(again.findViewById(R.id.btn_help_photo_toggle)))
        assertEquals(R.drawable.toggle_off, drawableOf(again.findViewById(R.id.btn_help_video_toggle)))
        main.click(R.id.btn_help_photo_toggle)
        assertTrue(Preferences.isPhotosEnabled())
        assertEquals(R.drawable.toggle_on, drawableOf(again.findViewById(R.id.btn_help_photo_toggle)))
    }

    @Test
    fun advancedThresholdPredictionsAndSafSwitch() {
        val main = settingsTab()
        main.click(R.id.btn_settings_help)
        main.click(R.id.btn_help_advanced_arrow)
        assertEquals("Advanced", main.title())
        val view = main.top().requireView()
        // Each threshold button is paired with the offset it stores in
        // Preferences.thresholdOffset.
        val levels = listOf(R.id.btn_help_threshold_none to 0f, R.id.btn_help_threshold_low to 0.5f,
            R.id.btn_help_threshold_medium to 1f, R.id.btn_help_threshold_high to 2f,
            R.id.btn_help_threshold_very_high to 4f)
        // Lists the offsets whose buttons show the selected drawable. Exactly one is expected at a
        // time.
        fun chosen() = levels.filter { drawableOf(view.findViewById(it.first)) == R.drawable.threshold_selected }.map { it.second }
        // Medium, stored as 1f, is selected before any click.
        assertEquals(listOf(1f), chosen())
        // Clicking in order, for example the low button stores 0.5f and leaves only 0.5f selected.
        for ((id, level) in levels) {
            main.click(id)
            assertEquals(level, Preferences.thresholdOffset)
            assertEquals(listOf(level), chosen())
        }

        main.click(R.id.btn_help_display_predictions_toggle)
        // Display predictions starts off, so one click turns it on.
        assertTrue(Preferences.isDisplayLabelsEnabled)
        assertEquals(R.drawable.toggle_on, drawableOf(view.findViewById(R.id.btn_help_display_predictions_toggle)))

        assertEquals(R.drawable.toggle_off, drawableOf(view.findViewById(R.id.btn_help_saf_toggle)))
        main.click(R.id.btn_help_saf_toggle)
        // Turning SAF on stores BackupType.SAF and shows an Attention alert.
        assertEquals(BackupType.SAF, Preferences.backupType)
        assertEquals(R.drawable.toggle_on, drawableOf(view.findViewById(R.id.btn_help_saf_toggle)))
        assertEquals("Attention" to main.getString(R.string.help_saf_enabled), alert())
        ShadowDialog.getLatestDialog().dismiss()

        // The Version alert now names the SAF backup type.
        main.back(); main.back()
        main.click(R.id.btn_settings_version)
        assertTrue(alert().first.endsWith("(SAF)"))
        ShadowDialog.getLatestDialog().dismiss()

        main.click(R.id.btn_settings_help)
        main.click(R.id.btn_help_advanced)
        // Clicking the SAF row again switches the stored type back to OTG.
        main.click(R.id.btn_help_saf)
        assertEquals(BackupType.OTG, Preferences.backupType)
    }
}
