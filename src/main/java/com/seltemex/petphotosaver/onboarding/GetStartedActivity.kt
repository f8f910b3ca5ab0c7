/*
 * Landing screen of onboarding: it records that the intro screens were viewed, opens
 * CreateAccountActivity or SignInActivity from its two buttons, and shows the installed version
 * name. Both USB callbacks pop the top back-stack entry and call updateFragment when the stack is
 * not empty, matching CreateAccountActivity.
 */
package com.seltemex.petphotosaver.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.utils.Preferences

class GetStartedActivity : SocialLoginBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)
        // Set on every creation of this screen, so reaching it once is enough to record the intro
        // as viewed.
        Preferences.setUserViewedIntroScreens(true)
        initUI()
    }

    fun initUI() {
        var button = findViewById<Button>(R.id.btn_get_started_create_account)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val createAccountIntent = Intent(this@GetStartedActivity, CreateAccountActivity::class.java)
                startActivity(createAccountIntent)
            }
        })
        button = findViewById<Button>(R.id.btn_get_started_sign_in)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val signInIntent = Intent(this@GetStartedActivity, SignInActivity::class.java)
                startActivity(signInIntent)
            }
        })
        // Looks up this app's own package to format its versionName into the label. If the lookup
        // throws, the stack trace is printed and the label is left unchanged.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.tv_get_started_version).text =
                String.format(getString(R.string.account_version), pInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun usbWasConnected() {
        super.usbWasConnected()
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            updateFragment()
        }
    }

    override fun usbWasDisconnected() {
        super.usbWasDisconnected()
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            updateFragment()
        }
    }
}
