/*
 * Hosts the bottom-navigation tabs, swapping one root fragment per tab and keeping its own stack
 * of BaseFragment that mirrors the fragment manager, so the top fragment can be told when it
 * becomes visible or invisible and can receive activity results. A tab selection goes from the
 * listener to changeFragment, which turns the position into a tag with getFragmentId and builds
 * the fragment with getFragmentForId. Screens opened through addFragment stack above the tab root
 * and leave through removeCurrentFragment or the back button. Drive callbacks and
 * onResumeFragments call reloadNavigation to rebuild the tab for the current drive state.
 */
package com.seltemex.petphotosaver.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.onesignal.OneSignal
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.AddOneSignalDeviceRequest
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.main.petProfile.fragment.PetProfileViewAllFragment
import com.seltemex.petphotosaver.main.settings.SettingsFragment
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoadingInterface
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.ViewFilesFragment
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.BottomNavigationHelper
import com.seltemex.petphotosaver.utils.getTAG
import com.seltemex.petphotosaver.utils.Preferences

import hotchemi.android.rate.AppRate

import io.reactivex.schedulers.Schedulers

import java.util.Stack

class MainActivity : BaseActivity(), ViewFilesLoadingInterface {

    /**
     * The bottom entry is the tab's root fragment, which has no fragment manager back-stack entry;
     * each entry above it came from addFragment and has one. The top entry is the fragment that
     * gets visibility and result callbacks.
     */
    private val fragmentBackStack = Stack<BaseFragment>()

    /**
     * Each tab maps to a position from 0 to 4 for getFragmentId; returning true marks the item
     * selected, while an unknown id returns false and leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_photos -> {
                changeFragment(0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_pets -> {
                changeFragment(1)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_home -> {
                changeFragment(2)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_gifts -> {
                changeFragment(3)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_settings -> {
                changeFragment(4)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        //select the initial tab depending on the launch extras
        val extras = intent.extras
        // getInt returns 0 when the key is missing, so extras without it also open the photos tab.
        // Setting selectedItemId fires the listener, which builds the first fragment through
        // changeFragment.
        if (extras != null) {
            if (extras.getInt("EXTRA_BACKUP_COMPLETE_ACTION") == 0) {
                findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_photos
            } else {
                findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_home
            }
        } else {
            findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = R.id.navigation_home
        }

        //save subscriber ID
        val status = OneSignal.getPermissionSubscriptionState()

        val playerId = status.subscriptionStatus.userId
        // The request is sent only when OneSignal has an id that differs from the stored one; the
        // id is saved before the call, and a failed request is only logged.
        if ((playerId != null) && (playerId != Preferences.osPlayerId)) {
            Preferences.saveOSPlayerId(playerId)
            ApiService.create().addOneSignalDevice(AddOneSignalDeviceRequest(Preferences.osPlayerId, Preferences.userToken))
                    .subscribeOn(Schedulers.computation())
                    .subscribe({ }, { e -> Log.e(getTAG(this), "addOneSignalDevice failed: $e") })
        }
        // The rating dialog needs at least 3 days since install and 7 launches; monitor() counts
        // this launch before the check that follows.
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(7)
                .setDebug(false)
                // Callback
                .setOnClickButtonListener { which -> Log.d(MainActivity::class.java.name, which.toString()) }
                .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)

        // Drive permissions are checked here only when a drive is connected and
        // PetPhotoSaver.shouldCheckPermissionsOnMount is false.
        if (PKC_Drive.getInstance().isDeviceConnected && !PetPhotoSaver.shouldCheckPermissionsOnMount) {
            Log.e(getTAG(this), "check permission in main activity")
            checkDriveAvailabilityAndPermissions()
        }

        BottomNavigationHelper.disableShiftMode(findViewById<BottomNavigationView>(R.id.btm_nvgtn_main))
    }

    /**
     * Tells the current top fragment it is invisible and clears both stacks. It then reuses a
     * fragment the manager still holds under the tag, or creates a new one.
     */
    private fun changeFragment(childPosition: Int) {

        if (!fragmentBackStack.empty())
            fragmentBackStack.peek().didBecomeInvisible()

        // Clearing first means the new tab starts with a single entry.
        fragmentBackStack.removeAllElements()

        val fragmentManager = supportFragmentManager
        // The fragments pushed on the old tab leave the fragment manager's back stack too.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        var newFragment: Fragment? = fragmentManager.findFragmentByTag(getFragmentId(childPosition))

        // An unknown position yields the tag "", for which getFragmentForId returns null, so
        // nothing is replaced and the stack stays empty.
        if (newFragment == null)
            newFragment = getFragmentForId(getFragmentId(childPosition))

        if (newFragment != null) {
            // The root is replaced without a back-stack entry, so with one stack entry the back
            // button falls through to super.onBackPressed.
            fragmentBackStack.push(newFragment as BaseFragment?)
            fragmentManager.beginTransaction().replace(R.id.fgmt_main_container, newFragment).commit()
        }
    }

    private fun getFragmentId(position: Int): String {

        // Without a drive, positions 0 to 2 all share the no-drive tag; for example, position 1
        // gives "noDriveFragment". Gifts and settings do not depend on the drive.
        if (!PKC_Drive.getInstance().isDeviceConnected && position >= 0 && position <= 2)
            return "noDriveFragment"

        return when (position) {
            0 -> "viewPhotosFragment"
            1 -> "petProfilesFragment"
            2 -> "homeFragment"
            3 -> "giftsFragment"
            4 -> "settingsFragment"
            else -> ""
        }
    }

    private fun getFragmentForId(fragmentTag: String): BaseFragment? {
        // NoDriveFragment is built with false here, so its "later" button stays hidden inside the
        // tabs.
        return when (fragmentTag) {
            "settingsFragment" -> SettingsFragment()
            "viewPhotosFragment" -> ViewFilesFragment()
            "homeFragment" -> if (PKC_Drive.getInstance().isDeviceConnected) HomeFragment() else NoDriveFragment.newInstance(false)
            "petProfilesFragment" -> PetProfileViewAllFragment()
            "noDriveFragment" -> NoDriveFragment.newInstance(false)
            "giftsFragment" -> GiftsFragment()
            else -> null
        }
    }

    /**
     * The fragment is added rather than replaced, so the one below keeps its view; a null
     * destination is ignored, and neither stack changes.
     */
    fun addFragment(destination: BaseFragment?, tag: String) {
        val fragmentManager = supportFragmentManager
        if (destination != null) {
            fragmentBackStack.push(destination)
            fragmentManager.beginTransaction().add(R.id.fgmt_main_container, destination, tag).addToBackStack(null).commit()
        }
    }

    /**
     * Each call undoes one addFragment: one manager entry and one stack entry. Calling it on an
     * empty stack makes Stack.pop throw EmptyStackException.
     */
    fun removeCurrentFragment() {
        if (!fragmentBackStack.empty())
            fragmentBackStack.peek().didBecomeInvisible()

        supportFragmentManager.popBackStack()

        fragmentBackStack.pop()

        if (!fragmentBackStack.empty())
            fragmentBackStack.peek().didBecomeVisible()
    }

    /**
     * Rebuilds the tab so drive tabs show the no-drive screen, then stops file loading and clears
     * the viewer data.
     */
    override fun usbWasDisconnected() {
        super.usbWasDisconnected()
        reloadNavigation()

        ViewFilesLoader.getInstance().cancel()
        ViewerData.getInstance().reset()
    }

    /**
     * Rebuilds the tab for the drive that was read, then starts searching it for files.
     */
    override fun usbDidFinishReading() {
        super.usbDidFinishReading()
        reloadNavigation()
        ViewFilesLoader.getInstance().startSearching()
    }

    override fun usbDidFailReading() {
        super.usbDidFailReading()
        reloadNavigation()
    }

    /**
     * Settings and gifts are skipped because getFragmentId swaps only positions 0 to 2 on drive
     * state.
     */
    private fun reloadNavigation() {

        // re-selecting the current tab rebuilds its fragment for the current drive state
        if (findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId != R.id.navigation_settings
                && findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId != R.id.navigation_gifts) {
            findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId

        }
    }

    /**
     * Only the top fragment in the stack receives the result.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (!fragmentBackStack.empty())
            fragmentBackStack.peek().onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The overlay is brought to the front and the tab bar is hidden, so tabs cannot be switched
     * while it shows; dismissProgressDialog reverses both.
     */
    override fun showProgressDialogWithMessage(message: String) {
        findViewById<TextView>(R.id.progress_message).text = message
        findViewById<View>(R.id.pv_main).bringToFront()
        findViewById<View>(R.id.pv_main).visibility = View.VISIBLE
        findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).visibility = View.INVISIBLE
    }

    override fun dismissProgressDialog() {
        super.dismissProgressDialog()
        findViewById<View>(R.id.pv_main).visibility = View.GONE
        findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).visibility = View.VISIBLE
    }

    /**
     * More than one entry means an added screen sits above the tab root; with only the root, the
     * default handling leaves the activity.
     */
    override fun onBackPressed() {
        if (fragmentBackStack.size > 1) {
            removeCurrentFragment()
        } else
            super.onBackPressed()

    }

    /**
     * A NoDriveFragment on top while a drive is connected is rebuilt into the real tab. While no
     * drive is connected, the tab is rebuilt on every resume.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (fragmentBackStack.empty()) return
        if (fragmentBackStack.peek() is NoDriveFragment && PKC_Drive.getInstance().isDeviceConnected) {
            reloadNavigation()
            return
        }
        if (!PKC_Drive.getInstance().isDeviceConnected) {
            reloadNavigation()
        }
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE, so fragments can hide the tab bar.
     */
    fun setTabBarVisibility(visibility: Int) {
        findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).visibility = visibility
    }

    /**
     * The loader callbacks are intentionally empty.
     */
    override fun viewFilesLoadingFailed() {

    }

    override fun viewFilesLoadingWasStarted() {

    }

    override fun viewFilesLoadingWasCompleted() {

    }

    /**
     * A root set by changeFragment gets didBecomeVisible here, not on the tab change itself.
     */
    public override fun onResume() {
        super.onResume()

        if (!fragmentBackStack.isEmpty())
            fragmentBackStack.peek().didBecomeVisible()
    }
}
