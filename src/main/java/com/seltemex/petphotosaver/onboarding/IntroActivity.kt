/*
 * Runs the first-launch intro: a swipeable pager of slides with a page indicator, a Next button
 * and a Get Started button that opens GetStartedActivity. onCreate closes a duplicate launcher
 * copy, builds the UI and requests storage write permission, whose grant starts the PKLogger
 * session. It then checks Preferences and, when the user is signed in or has already seen the
 * intro, jumps to MainActivity or GetStartedActivity and finishes itself.
 */
package com.seltemex.petphotosaver.onboarding

import android.Manifest
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.supportingFiles.BaseActivity
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.utils.PKLogger
import com.seltemex.petphotosaver.utils.getTAG
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : BaseActivity() {
    private lateinit var adapter : IntroSliderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // When the launcher re-sends its MAIN intent while this task already has activities below,
        // this new copy closes so the existing task is shown instead of a fresh intro.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null && intent.action == Intent.ACTION_MAIN) {

            finish()
            return
        }

        // The UI and the permission request run before the redirect checks, so the prompt appears
        // even on launches that leave this screen at once.
        initUI()
        checkPermissions()

        if (Preferences.isUserSignedIn) {
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            // Zero animations make the target screen appear to open directly, and finish drops the
            // intro from the back stack.
            overridePendingTransition(0, 0)
            finish()
        }
        else if (Preferences.userViewedIntroScreens) {
            val introIntent = Intent(this, GetStartedActivity::class.java)
            startActivity(introIntent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    internal fun initUI() {
        btn_intro_next.paintFlags = btn_intro_next.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        btn_intro_next.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Advances one slide; ViewPager clamps the index, so Next on the last slide does
                // nothing.
                vp_intro.setCurrentItem(vp_intro.currentItem + 1)
            }
        })

        btn_intro_get_started.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val introIntent = Intent(this@IntroActivity, GetStartedActivity::class.java)
                startActivity(introIntent)
            }
        })

        adapter = IntroSliderAdapter(this)
        vp_intro.adapter = adapter

        piv_intro.setViewPager(vp_intro)
        piv_intro.setCount(adapter.count)

        vp_intro.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Get Started shows only on the slide at index 3 and Next on every other index;
                // this callback does not fire for the first page, so the starting visibility comes
                // from the layout.
                setGetStartedHidden(position != 3)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    fun setGetStartedHidden(hidden: Boolean) {
        // Exactly one button is visible, and INVISIBLE keeps each one's space so the other doesn't
        // shift.
        btn_intro_get_started.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        btn_intro_next.visibility = if (hidden) View.VISIBLE else View.INVISIBLE
    }

    fun checkPermissions() {
        val rxPermissions = RxPermissions(this)
        rxPermissions
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(object : Consumer<Boolean> {
                // The logger starts only on a grant; a denial is just logged and the intro carries
                // on.
                override fun accept(granted: Boolean) {
                    if (granted) {
                        startPkLogger()
                    } else { // Oups permission denied
                        Log.e(getTAG(this@IntroActivity), "User denied write external storage permission")
                    }
                }
            })
    }

    private fun startPkLogger() {
        PKLogger.getInstance().startNewLoggingSession()
        PKLogger.getInstance().startLoggingThread()
    }
}
