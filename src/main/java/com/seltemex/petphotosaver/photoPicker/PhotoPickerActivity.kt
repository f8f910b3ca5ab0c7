/*
 * Hosts the photo picker as a tabbed screen whose bottom navigation switches between an album
 * gallery, a camera and a third photos tab. Each tab index is mapped to a fragment tag and a menu
 * item through BaseTabbedActivity's hooks. The caller sets how many photos may be picked through
 * an intent extra, and that limit also decides whether the layout with the third tab is used. When
 * a single photo has been cropped with UCrop, the activity returns the crop's path to its caller
 * and closes.
 */
package com.seltemex.petphotosaver.photoPicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.supportingFiles.BaseTabbedActivity
import com.yalantis.ucrop.UCrop

class PhotoPickerActivity : BaseTabbedActivity() {

    /**
     * Read from the intent in onCreate and consulted by the photos fragment: above 1 means
     * multiple selection, while 1 means a single pick that goes straight to cropping.
     */
    var maxSelectionCount:Int = 1

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_gallery -> {
                changeFragment(0)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_camera -> {
                // The camera tab is added as a new fragment instance on each tap, unlike the other
                // two tabs, which go through changeFragment.
                addFragment(PhotoPickerCameraFragment(), getFragmentId(1))
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_drive_photos -> {
                changeFragment(2)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        maxSelectionCount = intent.getIntExtra("EXTRA_MAX_SELECTION_COUNT", 1)

        // The layout with the third tab is used only when ViewerData already holds assets and just
        // one photo may be picked; otherwise the layout without it is shown.
        if (ViewerData.getInstance().assets.size > 0 && maxSelectionCount == 1){
            setContentView(R.layout.activity_photo_picker)
        } else {
            setContentView(R.layout.activity_photo_picker_no_drive)
        }

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        changeFragment(0);

    }

    override fun getNavigation(): BottomNavigationView {
        return findViewById(R.id.navigation);
    }

    /**
     * Index 0 and any unknown index map to the library tag; getFragmentForId turns these tags back
     * into fragments.
     */
    override fun getFragmentId(index: Int): String {
        when (index) {
            1 -> return "cameraFragment"
            2 -> {
                return "driveFragment"
            }
            else -> {
                return "libraryFragment"
            }
        }
    }

    override fun getFragmentItemId(position: Int): Int {
        when (position) {
            1 -> return R.id.navigation_camera
            2 -> {
                return R.id.navigation_drive_photos
            }
            else -> {
                return R.id.navigation_gallery
            }
        }
    }

    override fun getFragmentForId(id: String): BaseFragment? {
        when (id) {
            "libraryFragment" -> return PhotoPickerAlbumsFragment()
            "cameraFragment" -> return PhotoPickerCameraFragment()
            "driveFragment" -> return PhotoPickerDriveFragment()
        }
        return null
    }

    override fun onBackPressed(){
        // Back pops the tab history while it holds more than one fragment, and closes the picker
        // only at the last one.
        if(fragmentBackStack.size > 1){
            removeCurrentFragment()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            val resultUri: Uri? = UCrop.getOutput(data)

            val intent = Intent()
            // A missing output URI yields a blank path rather than null in the result extra.
            val path : String = resultUri?.path ?: ""
            intent.putExtra("uri", path)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if(requestCode == 305) {
            val fragment = supportFragmentManager
                    .findFragmentByTag(getFragmentId(1))

            fragment!!.onActivityResult(requestCode, resultCode, data)
        }

    }


}
