/*
 * Runs WebViewActivity, the WebFragment purchase page and the AppRate prompt under Robolectric. It
 * borrows SettingsTest's companion for the process reset, the API server and looper idling. The
 * forgot-password test walks from the launcher through GetStartedActivity, SignInActivity and
 * WebViewActivity, passing each started intent into the next buildActivity. The recreate test
 * checks that the purchase fragment and its address survive activity recreation. The rate test
 * moves the library's stored install date back and then counts launches.
 */
package com.seltemex.petphotosaver.web

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.StartTest
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.settings.SettingsTest
import com.seltemex.petphotosaver.onboarding.GetStartedActivity
import com.seltemex.petphotosaver.onboarding.SignInActivity
import com.seltemex.petphotosaver.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** WebViewActivity as the sign-in screen opens it, and the rate-app prompt of the main screen. */
@RunWith(RobolectricTestRunner::class)
class WebAndRateTest {

    /**
     * Shares SettingsTest's reset so that singletons do not hold a previous test's context.
     */
    @Before
    fun setUp() = SettingsTest.newProcess()

    @After
    fun tearDown() = SettingsTest.endProcess()

    @Test
    fun forgotPasswordOpensTheWebViewActivity() {
        // Set before launching, so the launcher skips the intro screens. GetStartedActivity is
        // built from the intent the launcher starts.
        Preferences.setUserViewedIntroScreens(true)
        val getStarted = Robolectric.buildActivity(GetStartedActivity::class.java, shadowOf(StartTest.launch()).nextStartedActivity).setup().get()
        getStarted.findViewById<View>(R.id.btn_get_started_sign_in).performClick()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, shadowOf(getStarted).nextStartedActivity).setup().get()
        signIn.findViewById<View>(R.id.btn_sign_in_forgot_password).performClick()
        val next = shadowOf(signIn).nextStartedActivity
        val page = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()

        val webView = page.findViewById<WebView>(R.id.webView)
        assertEquals("https://vendor.example/app/forgot", shadowOf(webView).lastLoadedUrl)
        // The progress dialog is the latest dialog, shown as the page starts loading.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        // The page finishes loading: the progress goes and the header shows the page's title.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://vendor.example/app/forgot")
        assertFalse(progress.isShowing)
        val header = page.findViewById<TextView>(R.id.webView_title).text.toString()
        assertTrue(header.isNotEmpty())
        // The header copies the WebView's title once loading finishes.
        assertEquals(webView.title, header)

        page.findViewById<View>(R.id.webView_closeButton).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun purchasePageKeepsItsAddressWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(SignInActivity::class.java).setup()
        // The post-login screen, as a sign-in shows it, and its purchase page.
        controller.get().updateFragment()
        SettingsTest.idle()
        // Found by tag, and the !! fails the test if that fragment was not added.
        controller.get().supportFragmentManager.findFragmentByTag("noDriveFragment")!!.requireView()
            .findViewById<View>(R.id.btn_no_drive_purchase).performClick()
        SettingsTest.idle()
        // The system recreates the screen (a rotation): the page is rebuilt from its saved state.
        controller.recreate()
        // After recreate, the fragment is restored from saved state under the same tag, and its
        // WebView has reloaded the same address.
        val page = controller.get().supportFragmentManager.findFragmentByTag("additionalDrive")!!.requireView()
        assertEquals("https://store.example/pages/deals-and-promotions", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("Purchase Drive", page.findViewById<TextView>(R.id.app_bar_title).text.toString())
    }

    @Test
    fun ratePromptShowsAtTheSeventhLaunchAfterThreeDays() {
        SettingsTest.mainScreen()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Four days pass after the first launch.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
        // Moves the install date four days back: 4 × 24 × 3600 = 345,600 as Int, then × 1000L
        // gives 345,600,000 ms as a Long.
        prefs.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit()
        // Launches two through six show no prompt, even though more than three days have passed.
        for (launch in 2..6) {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertNull("launch $launch", ShadowAlertDialog.getLatestAlertDialog())
        }
        // The seventh launch brings up the rate prompt.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Rate this app", shadowOf(dialog).title.toString())
    }
}
