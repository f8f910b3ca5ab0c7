/*
 * Runs the onboarding and account screens end to end under Robolectric against a local HTTP API
 * server started for each test, whose URL reaches the app through a system property. Each test
 * starts from the launcher with StartTest.launch or builds an activity directly, follows started
 * intents with next, and types into fields and clicks buttons. It then polls with waitFor until
 * the asynchronous reply shows up in Preferences, a toast, a fragment or an alert. Preferences and
 * TestDrive are process-wide, so setup marks the intro as seen, and teardown clears the property,
 * stops the server and resets the drive.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.SignInUserRequest
import com.seltemex.petphotosaver.api.model.SignUpUserRequest
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.NoDriveFragment
import com.seltemex.petphotosaver.main.backup.activity.BackupSearcherActivity
import com.seltemex.petphotosaver.onboarding.CreateAccountActivity
import com.seltemex.petphotosaver.onboarding.GetStartedActivity
import com.seltemex.petphotosaver.onboarding.IntroActivity
import com.seltemex.petphotosaver.onboarding.SignInActivity
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.stubs.ApiServer
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Onboarding and account jobs, from the launcher, against the API stand-in (stubs/.../ApiServer). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; the drive test plugs one
     * of its subfolders in as the drive.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Set in startServer before each test and stopped in stopServer after it, so each test talks
     * to its own server.
     */
    private lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer.start()
        // ApiService reads this property for its base URL, so it must be set before any screen
        // makes a request.
        System.setProperty("petphotosaver.api.url", server.url)
        // With the intro marked as seen, the launcher goes straight to Get Started, or to Main
        // once signed in, which getStarted and startMain both expect.
        Preferences.setUserViewedIntroScreens(true)
    }

    @After
    fun stopServer() {
        // The property is cleared so no later code reaches this server's URL after it stops.
        System.clearProperty("petphotosaver.api.url")
        server.stop()
        // TestDrive is shared by all test classes, so a plugged-in drive or granted access must
        // not outlive this test.
        TestDrive.reset()
    }

    /**
     * Polls for up to five seconds; each round first runs the tasks queued on the main looper, so
     * replies posted from background threads get delivered before the check.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Without this idle, a reply posted to the main thread would never run, and the
            // condition would stay false until the timeout.
            ShadowLooper.idleMainLooper()
            if (condition()) return
            // A 10 ms sleep gives the server's thread time to answer, so a reply that takes 300 ms
            // is seen after roughly thirty rounds.
            Thread.sleep(10)
        }
        // Fails the test with the name of what never happened.
        throw AssertionError("timed out waiting for $what")
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // The most recent intent the activity started; its component must be the expected class
        // before it is used.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // The target is built with that same intent and brought to resumed, so it sees the extras
        // and flags the app set.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * performClick returns false when the view has no click listener, so this also checks that the
     * button is wired up.
     */
    private fun click(root: Activity, id: Int) = assertTrue(root.findViewById<View>(id).performClick())

    /**
     * Searches the whole window, so fields inside fragments are found as well.
     */
    private fun type(root: Activity, vararg fields: Pair<Int, String>) = type(root.window.decorView, *fields)

    private fun type(root: View, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) root.findViewById<EditText>(id).setText(text)
    }

    /**
     * The text of the most recently created custom alert, whether or not it is still showing; a
     * different kind of dialog makes the cast fail.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as CustomAlertDialog).message

    /** An account made on the server (through the app's own ApiService); its token. */
    private fun accountOnServer(): String =
        ApiService.create().signUp(SignUpUserRequest("ann@mail.example", "secret1", "Ann", "Lee", null)).blockingGet().token!!

    /** An account on the server and its session stored, as a sign-in leaves them. */
    private fun signedIn(): String {
        // The sign-up token is a live server session, which the update and logout tests depend on.
        val token = accountOnServer()
        Preferences.setUserFirstName("Ann")
        Preferences.setUserLastName("Lee")
        Preferences.setUserEmailAddress("ann@mail.example")
        Preferences.setUserToken(token)
        // Stored last, after the user details, as a sign-in leaves Preferences.
        Preferences.setUserSignedIn(true)
        return token
    }

    /**
     * Signed in, the launcher starts MainActivity, which next asserts.
     */
    private fun startMain(): MainActivity = next(StartTest.launch(), MainActivity::class.java)

    private fun openSettings(main: MainActivity): View {
        // Switches to the Settings tab through the bottom navigation.
        click(main, R.id.navigation_settings)
        // The fragment transaction is posted, so the looper must run before the container holds
        // Settings.
        ShadowLooper.idleMainLooper()
        return main.supportFragmentManager.findFragmentById(R.id.fgmt_main_container)!!.requireView()
    }

    /** My Account, opened from Settings with the given button. */
    private fun openAccount(main: MainActivity, button: Int = R.id.btn_settings_account): View {
        // Both the Account row and its arrow open My Account; the refused-update test uses the
        // arrow.
        openSettings(main).findViewById<View>(button).performClick()
        ShadowLooper.idleMainLooper()
        // My Account is added under the tag account.
        return main.supportFragmentManager.findFragmentByTag("account")!!.requireView()
    }

    /**
     * Signed out, the launcher leads to Get Started.
     */
    private fun getStarted(): GetStartedActivity = next(StartTest.launch(), GetStartedActivity::class.java)

    private fun postLoginLaterOpensMain(activity: FragmentActivity) {
        // After a sign-in or sign-up with no drive plugged in, the activity shows this fragment
        // under its tag.
        val fragment = activity.supportFragmentManager.findFragmentByTag("noDriveFragment") as NoDriveFragment
        val later = fragment.requireView().findViewById<View>(R.id.btn_no_drive_later)
        assertEquals(View.VISIBLE, later.visibility)
        // Later leaves onboarding for the main screen.
        later.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Masking keeps only the two task flags, so other flags on the intent do not fail the
        // check, while both flags must be set so Back cannot return to onboarding.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun createAccountStoresTheSessionAndShowsTheNoDriveScreen() {
        // Ann's account exists first, so the first attempt below collides with it.
        accountOnServer()
        val start = getStarted()
        click(start, R.id.btn_get_started_create_account)
        val create = next(start, CreateAccountActivity::class.java)
        // An address that already has an account is refused by the server, with its message.
        type(create, R.id.et_create_account_first_name to "Bo", R.id.et_create_account_last_name to "Park",
            R.id.et_create_account_email to "ANN@mail.example", R.id.et_create_account_password to "secret2",
            R.id.et_create_account_confirm_password to "secret2")
        // The address differs from Ann's only in letter case and is still refused, so the server
        // matches addresses ignoring case.
        click(create, R.id.btn_create_account_create)
        // endsWith allows whatever text the app puts before the server's message in the toast.
        waitFor("refusal") { ShadowToast.getTextOfLatestToast()?.endsWith("An account with this e-mail address already exists.") == true }
        // A refused sign-up stores no session.
        assertFalse(Preferences.isUserSignedIn)

        // Only the email field is retyped and the others keep their values; the spaces around it
        // must be trimmed, because the stored address is compared without them below.
        type(create, R.id.et_create_account_email to " bo@mail.example ")
        click(create, R.id.btn_create_account_create)
        // Waits until both hold: the session is stored and the no-drive fragment is shown.
        waitFor("sign-up") { Preferences.isUserSignedIn && create.supportFragmentManager.findFragmentByTag("noDriveFragment") != null }
        assertEquals(listOf("Bo", "Park", "bo@mail.example"),
            listOf(Preferences.userFirstName, Preferences.userLastName, Preferences.userEmailAddress))
        // The server checks the password: the phone keeps none.
        assertFalse(create.getSharedPreferences("PetPhotoSaver", 0).all.containsValue("secret2"))
        // The stored token is a session the server knows.
        assertTrue(server.hasSession(Preferences.userToken))
        // single fails on zero events or more than one, so exactly one event, the standard
        // sign-up, is logged.
        assertEquals(FirebaseAnalytics.Event.SIGN_UP, FirebaseAnalytics.getInstance(create).loggedEvents.single().first)
        postLoginLaterOpensMain(create)
    }

    @Test
    fun signInChecksThePasswordOnTheServer() {
        // The sign-up token, kept to show that sign-in is given a new one.
        val token = accountOnServer()
        val start = getStarted()
        click(start, R.id.btn_get_started_sign_in)
        val signIn = next(start, SignInActivity::class.java)
        type(signIn, R.id.et_sign_in_email to "ann@mail.example", R.id.et_sign_in_password to "wrong12")
        click(signIn, R.id.btn_sign_in_sign_in)
        // Matched with contains, which allows text the app puts on either side of the server's
        // message.
        waitFor("refusal") { ShadowToast.getTextOfLatestToast()?.contains("Incorrect e-mail address or password.") == true }
        // A refused sign-in stores no session.
        assertFalse(Preferences.isUserSignedIn)

        // Only the password is retyped; the email stays in its field.
        type(signIn, R.id.et_sign_in_password to "secret1")
        click(signIn, R.id.btn_sign_in_sign_in)
        waitFor("sign-in") { Preferences.isUserSignedIn && signIn.supportFragmentManager.findFragmentByTag("noDriveFragment") != null }
        assertEquals("Ann Lee", Preferences.userFirstName + " " + Preferences.userLastName)
        // Sign-in opens a new session instead of reusing the sign-up one, and the server knows it.
        assertTrue(server.hasSession(Preferences.userToken) && Preferences.userToken != token)
        postLoginLaterOpensMain(signIn)
    }

    @Test
    fun usbEventWithTheDriveStateUnchangedKeepsTheNoDriveScreen() {
        // The post-login screen, as a sign-in shows it.
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // No drive is plugged in, so updateFragment picks the no-drive fragment.
        signIn.updateFragment()
        ShadowLooper.idleMainLooper()
        val noDrive = signIn.supportFragmentManager.findFragmentByTag("noDriveFragment")!!
        // Purchase opens the additional-drive page on top of the no-drive screen.
        noDrive.requireView().findViewById<View>(R.id.btn_no_drive_purchase).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(signIn.supportFragmentManager.findFragmentByTag("additionalDrive")!!.isVisible)

        // A USB device that is no drive is unplugged: the page goes, the no-drive screen stays.
        signIn.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // Delivers the broadcast to the activity's receiver; the drive state is unchanged, yet the
        // page is popped.
        ShadowLooper.idleMainLooper()
        assertEquals(null, signIn.supportFragmentManager.findFragmentByTag("additionalDrive"))
        // The same fragment instance is still shown, so it was not replaced.
        assertTrue(noDrive.isVisible)
    }

    @Test
    fun driveConnectedStartBackupOpensTheSearchOnceAccessIsGranted() {
        accountOnServer()
        // Granted beforehand, so no permission request stands before the drive step this test
        // answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A temporary folder is plugged in as the drive, so sign-in leads to the drive-connected
        // fragment instead of the no-drive one.
        TestDrive.plugIn(tmp.newFolder("1A2B-3C4D"))
        val start = getStarted()
        click(start, R.id.btn_get_started_sign_in)
        val signIn = next(start, SignInActivity::class.java)
        type(signIn, R.id.et_sign_in_email to "ann@mail.example", R.id.et_sign_in_password to "secret1")
        click(signIn, R.id.btn_sign_in_sign_in)
        // Waits for the drive-connected fragment, which shows because a drive is plugged in.
        waitFor("sign-in") { signIn.supportFragmentManager.findFragmentByTag("driveConnectedFragment") != null }

        click(signIn, R.id.btn_drive_connected_start_backup)
        // Answers the drive access request that the click made; only after this is the search
        // screen started.
        TestDrive.grantAccess(signIn)
        assertEquals(BackupSearcherActivity::class.java.name, shadowOf(signIn).nextStartedActivity.component!!.className)
    }

    @Test
    fun validationMessagesStopTheRequest() {
        val start = getStarted()
        click(start, R.id.btn_get_started_create_account)
        val create = next(start, CreateAccountActivity::class.java)
        // A fully valid form, retyped before each case so that only one field is wrong at a time.
        val good = arrayOf(R.id.et_create_account_first_name to "Ann", R.id.et_create_account_last_name to "Lee",
            R.id.et_create_account_email to "ann@mail.example", R.id.et_create_account_password to "secret1",
            R.id.et_create_account_confirm_password to "secret1")
        // A single space is refused like an empty name, the address ann@mail is refused, and five
        // characters are too short for a password while the seven of secret1 pass. A confirmation
        // that differs from the password is a mismatch.
        val cases = listOf(
            (R.id.et_create_account_first_name to " ") to R.string.account_invalid_first_name,
            (R.id.et_create_account_last_name to "") to R.string.account_invalid_last_name,
            (R.id.et_create_account_email to "ann@mail") to R.string.account_invalid_email,
            (R.id.et_create_account_password to "five5") to R.string.account_invalid_password,
            (R.id.et_create_account_confirm_password to "secret2") to R.string.account_password_mismatch)
        // Each click must stop at validation with its own alert; that no request goes out is
        // checked at the end.
        for ((field, message) in cases) {
            type(create, *good)
            type(create, field)
            click(create, R.id.btn_create_account_create)
            assertEquals(create.getString(message), alertMessage())
        }

        // Get Started is still alive and can start Sign In as well.
        click(start, R.id.btn_get_started_sign_in)
        val signIn = next(start, SignInActivity::class.java)
        // A dot where the @ belongs fails the address check before the password is looked at.
        type(signIn, R.id.et_sign_in_email to "ann.mail.example", R.id.et_sign_in_password to "secret1")
        click(signIn, R.id.btn_sign_in_sign_in)
        assertEquals(signIn.getString(R.string.account_invalid_email), alertMessage())
        // A valid address with a five-character password reaches the password check.
        type(signIn, R.id.et_sign_in_email to "ann@mail.example", R.id.et_sign_in_password to "12345")
        click(signIn, R.id.btn_sign_in_sign_in)
        assertEquals(signIn.getString(R.string.account_invalid_password), alertMessage())

        // Runs the looper once more, so any stray reply would already have been handled before the
        // checks that nothing was stored and no toast appeared.
        ShadowLooper.idleMainLooper()
        assertFalse(Preferences.isUserSignedIn)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun termsLinkOpensItsPageAndKeepsTheForm() {
        val start = getStarted()
        click(start, R.id.btn_get_started_create_account)
        val create = next(start, CreateAccountActivity::class.java)
        type(create, R.id.et_create_account_first_name to "Bo")
        val message = create.findViewById<TextView>(R.id.tv_create_account_privacy_message)
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)[0].onClick(message)
        // The first clickable span in the privacy message opens the web view screen with the terms
        // page in EXTRA_URL.
        assertEquals("https://appmaker.example/pages/terms-conditions", shadowOf(create).nextStartedActivity.getStringExtra("EXTRA_URL"))
        // Create Account is not finished, so what was typed survives the trip to the page.
        assertFalse(create.isFinishing)
        assertEquals("Bo", create.findViewById<EditText>(R.id.et_create_account_first_name).text.toString())
    }

    @Test
    fun myAccountUpdateChangesTheStoredNamesAndThePassword() {
        signedIn()
        val main = startMain()
        val account = openAccount(main)
        // The main activity's progress view, which covers the wait for an update reply.
        val progress = main.findViewById<View>(R.id.pv_main)
        // The address comes from Preferences as signedIn stored it.
        assertEquals("ann@mail.example", account.findViewById<TextView>(R.id.et_account_email).text.toString())
        // The names alone, the password fields left empty.
        type(account, R.id.et_account_first_name to "Annie", R.id.et_account_last_name to "Lee-Park")
        account.findViewById<View>(R.id.btn_account_save).performClick()
        // The progress shows right after the click, before any reply arrives.
        assertEquals(View.VISIBLE, progress.visibility)
        // The new first name lands in Preferences only after the server accepts the update.
        waitFor("update") { Preferences.userFirstName == "Annie" }
        assertEquals("Lee-Park", Preferences.userLastName)
        // Hidden again once the reply is handled.
        assertEquals(View.GONE, progress.visibility)
        assertEquals("Account successfully updated.", alertMessage())

        // A new password, other than the current one: the server takes it.
        ShadowDialog.getLatestDialog().dismiss()
        // The current password matches the server's and the new one differs, so the server changes
        // it.
        type(account, R.id.et_account_password_current to "secret1", R.id.et_account_password_new to "secret2")
        account.findViewById<View>(R.id.btn_account_save).performClick()
        // The progress going back to GONE marks the reply as handled.
        waitFor("password change") { progress.visibility == View.GONE }
        assertEquals("Account successfully updated.", alertMessage())
        // Signing in directly through ApiService with the new password proves the server stored
        // it.
        assertEquals("success", ApiService.create().signIn(SignInUserRequest("ann@mail.example", "secret2", null)).blockingGet().status)
    }

    @Test
    fun leavingMyAccountDuringTheUpdateTakesItsProgressAlong() {
        signedIn()
        val main = startMain()
        val account = openAccount(main)
        // The same value in both fields; the reply never gets a screen to act on here.
        type(account, R.id.et_account_password_current to "wrong12", R.id.et_account_password_new to "wrong12")
        account.findViewById<View>(R.id.btn_account_save).performClick()
        // Back before the reply: the screen goes at once, and the reply has nothing left to act on.
        main.onBackPressed()
        // Runs the pop of My Account now instead of waiting for the looper.
        main.supportFragmentManager.executePendingTransactions()
        // Leaving hides the progress at once, without waiting for the reply.
        assertEquals(View.GONE, main.findViewById<View>(R.id.pv_main).visibility)
        // My Account hides the bottom navigation, and leaving must bring it back.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btm_nvgtn_main).visibility)
    }

    @Test
    fun refusedUpdateShowsTheErrorAndHidesTheProgress() {
        signedIn()
        val main = startMain()
        // Opened from the arrow instead of the row, which must lead to the same screen.
        val account = openAccount(main, R.id.btn_settings_account_arrow)
        val progress = main.findViewById<View>(R.id.pv_main)

        // Wrong current password: the server's message.
        type(account, R.id.et_account_first_name to "Annie", R.id.et_account_password_current to "wrong12",
            R.id.et_account_password_new to "wrong12")
        // A name change together with a wrong current password: the whole request is refused.
        account.findViewById<View>(R.id.btn_account_save).performClick()
        // The progress going back to GONE marks the refusal as handled.
        waitFor("refusal") { progress.visibility == View.GONE }
        // The server's own message is shown as it came.
        assertEquals("The current password is incorrect.", alertMessage())

        // A session the server no longer knows: HTTP 401, the error branch.
        Preferences.setUserToken("ended-session")
        // Passwords that pass the app's own checks, so the request goes out and meets the server's
        // 401.
        type(account, R.id.et_account_password_current to "secret1", R.id.et_account_password_new to "secret1")
        account.findViewById<View>(R.id.btn_account_save).performClick()
        // The progress shows while the request is out.
        assertEquals(View.VISIBLE, progress.visibility)
        // The app's generic failure string, not a server message, because an error response takes
        // the error branch.
        waitFor("failure alert") { alertMessage() == main.getString(R.string.account_update_failure) }
        assertEquals(View.GONE, progress.visibility)
        // The bottom navigation stays visible on failure too.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btm_nvgtn_main).visibility)
        // Annie from the refused first attempt was never stored.
        assertEquals("Ann", Preferences.userFirstName)
    }

    @Test
    fun logOutEndsTheSessionOnTheServerAndReturnsToGetStarted() {
        val token = signedIn()
        val main = startMain()
        // Logout asks for confirmation first; nothing is cleared before the positive button.
        openSettings(main).findViewById<View>(R.id.btn_settings_logout).performClick()
        val confirm = ShadowDialog.getLatestDialog() as CustomAlertDialog
        assertEquals(main.getString(R.string.options_sign_out_confirm), confirm.message)
        confirm.findViewById<View>(R.id.btn_custom_alert_positive).performClick()
        // The local session is cleared at once, before the server answers.
        assertFalse(Preferences.isUserSignedIn)
        // The concatenation is empty only when all three fields are empty.
        assertEquals("", Preferences.userEmailAddress + Preferences.userFirstName + Preferences.userLastName)
        // The server ends the token's session asynchronously, so this is polled.
        waitFor("logout request") { !server.hasSession(token) }

        // Logout passes through the intro activity, which finishes itself and forwards to Get
        // Started.
        val intro = next(main, IntroActivity::class.java)
        assertTrue(intro.isFinishing)
        assertEquals(GetStartedActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }

    @Test
    fun newPushPlayerIdIsRegisteredWithTheServer() {
        signedIn()
        startMain()
        // The push subscription's user id is the player id; starting Main must store it in
        // Preferences.
        val playerId = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId!!
        assertEquals(playerId, Preferences.osPlayerId)
        // Registration is asynchronous; the server must list exactly this one id for Ann's
        // address.
        waitFor("device registration") { server.getDevices("ann@mail.example") == setOf(playerId) }
    }
}
