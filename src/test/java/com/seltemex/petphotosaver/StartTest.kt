/*
 * Starts the app through Robolectric from its launcher entry and checks where each starting state
 * leads: a fresh install goes to the four-page intro, a seen intro goes to GetStartedActivity, and
 * a signed-in user goes to MainActivity with its bottom navigation. The companion's launch()
 * resolves and sets up the launcher activity, so a test begins as a real start would, and
 * PetProfileTest reuses it. Tests pass state to the app through Preferences and static fields of
 * PKLogger and PetPhotoSaver, and set it before the activity is built. Two further tests check
 * that MainActivity hands results on to its fragments and that a USB permission broadcast with no
 * screen open clears the pending flag.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.onboarding.GetStartedActivity
import com.seltemex.petphotosaver.onboarding.IntroActivity
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.PKLogger
import com.seltemex.petphotosaver.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The app started as Android starts it: the manifest's MAIN/LAUNCHER activity, with its Application. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        /** Resolves the launcher intent from the manifest and starts that activity. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // The `!!` fails the test at once if the manifest declares no launcher activity, so
            // the failure is not a later, unclear NullPointerException.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The intent carries only a class name, so the class is loaded by that name and cast
            // without a check.
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start, postCreate, resume and visible, so any routing the
            // activity does while starting has already happened when it is returned; callers then
            // read isFinishing and nextStartedActivity.
            return Robolectric.buildActivity(cls, intent).setup().get()
        }
    }

    /** A screen's part that keeps the result of what it started. */
    class ResultFragment : Fragment() {
        /**
         * Stays null until a result arrives; only the request and result codes are kept, and the
         * data intent is ignored.
         */
        var result: Pair<Int, Int>? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = requestCode to resultCode
        }
    }

    @Test
    fun firstRunShowsTheFourIntroPages() {
        // A fresh process: PKLogger keeps its folder in a process-wide singleton, while each test has its own storage.
        PKLogger::class.java.getDeclaredField("_loggingDirectory").apply { isAccessible = true }.set(PKLogger.getInstance(), null)
        // No preference is set, so the launcher keeps the user on IntroActivity.
        val activity = launch()
        assertTrue(activity is IntroActivity)
        assertFalse(activity.isFinishing)
        val pager = activity.findViewById<ViewPager>(R.id.vp_intro)
        assertEquals(4, pager.adapter!!.count)
        // The pages laid out show their text whole.
        for (i in 0 until pager.childCount)
            // A text layout taller than its view would mean clipped text; only the pages the pager
            // has laid out are checked.
            pager.getChildAt(i).findViewById<TextView>(R.id.tv_intro_page_text).let { assertTrue(it.layout.height <= it.height) }
        // Nothing routes away; the only thing started is the storage permission request.
        val request = shadowOf(activity).nextStartedActivity
        // nextStartedActivity pops the first intent started, so any routing to another screen
        // would appear here in place of the permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)

        // Next through the pages; Get started shows on the last one.
        val next = activity.findViewById<View>(R.id.btn_intro_next)
        val getStarted = activity.findViewById<View>(R.id.btn_intro_get_started)
        // Three clicks move the pager from page 0 to page 3; on each page before the last, Next
        // shows and Get started is hidden.
        for (page in 0..2) {
            assertEquals(listOf(page, View.VISIBLE, View.INVISIBLE), listOf(pager.currentItem, next.visibility, getStarted.visibility))
            next.performClick()
        }
        assertEquals(listOf(3, View.INVISIBLE, View.VISIBLE), listOf(pager.currentItem, next.visibility, getStarted.visibility))

        // The user grants the permission: PKLogger starts a new session in PKLog on external storage.
        val logDir = File(Environment.getExternalStorageDirectory(), "PKLog")
        // Checked first so that the folder found later can only come from the grant.
        assertFalse(logDir.exists())
        // The grant must come before the result, so the app's own permission check also sees it as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        // Runs what the result posted to the main looper.
        ShadowLooper.idleMainLooper()
        // Its thread writes the host's error log (logcat, stood in for by stubs/bin) into a new session file.
        val deadline = System.currentTimeMillis() + 5000
        // The session file is written on another thread, so the main looper alone cannot be relied
        // on; the loop polls every 50 ms for up to 5 s, and the assertion below fails if it timed
        // out.
        while (logDir.list().orEmpty().none { it.startsWith("pkc_android_log_") } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(logDir.list().orEmpty().any { it.startsWith("pkc_android_log_") })

        getStarted.performClick()
        assertEquals(GetStartedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun introSeenGoesToGetStarted() {
        Preferences.setUserViewedIntroScreens(true)
        val activity = launch()
        // The launcher finishes itself once it has routed away.
        assertTrue(activity.isFinishing)
        assertEquals(GetStartedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInUserLandsOnTheMainScreen() {
        Preferences.setUserSignedIn(true)
        val activity = launch()
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Robolectric does not start the activity it was asked to start, so MainActivity is built
        // from the captured intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main)
        assertEquals(5, tabs.menu.size())
        // Of the five tabs, home is selected when the screen opens.
        assertEquals(R.id.navigation_home, tabs.selectedItemId)
    }

    @Test
    fun fragmentsOfTheMainScreenGetTheResultsOfWhatTheyStart() {
        Preferences.setUserSignedIn(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MainActivity is built directly here, without the launcher, so the sign-in and the grant
        // are set up first.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = ResultFragment()
        main.supportFragmentManager.beginTransaction().add(fragment, "result").commitNow()
        // The request passes through main under whatever code the fragment machinery assigns; the
        // assertion shows that main hands the result back to the fragment under its own code, 7.
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT), 7)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(7 to Activity.RESULT_OK, fragment.result)
    }

    @Test
    fun deniedUsbPermissionWithNoScreenOpen() {
        PetPhotoSaver.isRequestingOTGPermissions = true
        // The broadcast has no device and no grant extra, so the receiver treats it as a denial.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.github.mjdev.libaums.USB_PERMISSION"))
        ShadowLooper.idleMainLooper()
        // The flag is cleared even though no activity exists to receive the answer.
        assertFalse(PetPhotoSaver.isRequestingOTGPermissions)
    }
}
