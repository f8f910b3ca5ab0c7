package com.seltemex.petphotosaver

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.onboarding.GetStartedActivity
import com.seltemex.petphotosaver.onboarding.IntroActivity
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

/** The app started as Android starts it: the manifest's MAIN/LAUNCHER activity, with its Application. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        /** Resolves the launcher intent from the manifest and starts that activity. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(cls, intent).setup().get()
        }
    }

    @Test
    fun firstRunShowsTheFourIntroPages() {
        val activity = launch()
        assertTrue(activity is IntroActivity)
        assertFalse(activity.isFinishing)
        assertEquals(4, activity.findViewById<ViewPager>(R.id.vp_intro).adapter!!.count)
        // Nothing routes away; the only thing started is the storage permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun introSeenGoesToGetStarted() {
        Preferences.setUserViewedIntroScreens(true)
        val activity = launch()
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
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main)
        assertEquals(5, tabs.menu.size())
        assertEquals(R.id.navigation_home, tabs.selectedItemId)
    }
}
