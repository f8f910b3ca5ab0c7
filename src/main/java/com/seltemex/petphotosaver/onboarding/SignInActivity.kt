/*
 * Handles email and password sign-in. A tap validates the trimmed fields with AccountTools, sends
 * a SignInUserRequest through ApiService on a background scheduler and handles the reply on the
 * main thread. A successful reply saves the user's details in Preferences, marks them signed in
 * and lets the base class swap in the drive fragment. The request's Disposable is kept for
 * onDestroy, and USB connect and disconnect events rebuild the shown fragment.
 */
package com.seltemex.petphotosaver.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.SignInUserRequest
import com.seltemex.petphotosaver.api.model.UserResponse
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_sign_in.*

class SignInActivity : SocialLoginBaseActivity() {
    // Set on each sign-in attempt and disposed in onDestroy so no callback runs after the screen
    // is gone.
    private var signInRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        initUI()
    }

    private fun initUI() {
        parentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboardIfNeeded()
            }
        })

        app_bar_back_button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.app_bar_title).text = getString(R.string.intro_sign_in)

        btn_sign_in_sign_in.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                signIn()
            }
        })

        btn_sign_in_sign_up.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                signUpWasClicked()
            }
        })

        btn_sign_in_forgot_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openForgotPassword()
            }
        })
    }

    private fun signUpWasClicked() {
        val intent = Intent(this@SignInActivity, CreateAccountActivity::class.java)
        startActivity(intent)
    }

    private fun openForgotPassword() {
        val intent = Intent(this@SignInActivity, WebViewActivity::class.java)
        intent.putExtra("EXTRA_URL", "https://vendor.example/app/forgot")
        startActivity(intent)
    }

    private fun signIn() {
        // The predicate strips spaces and control characters, anything at or below ' ', from both
        // ends, so an email typed with a trailing space and newline is sent without them.
        val emailAddress = et_sign_in_email.text.toString().trim { it <= ' ' }
        val password = et_sign_in_password.text.toString().trim { it <= ' ' }

        // Email is checked first, so when both fields are bad only the email alert appears and no
        // request is sent.
        if (!AccountTools.isValidEmail(emailAddress)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_email))
        }
        else if (!AccountTools.isPasswordValid(password)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_password))
        }
        else {
            makeSignInRequest(emailAddress, password)
        }
    }

    private fun makeSignInRequest(emailAddress: String, password: String) {
        // Both the success and the error consumer dismiss this dialog, so it closes whatever the
        // outcome.
        showProgressDialogWithMessage("Signing In. Please wait...")

        // The call runs on the computation scheduler and its result is delivered on the main
        // thread, where dialogs, toasts and views may be touched.
        signInRequest = ApiService.create().signIn(SignInUserRequest(emailAddress, password, Preferences.osPlayerId))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    response: UserResponse? ->

                    dismissProgressDialog()

                    if (response != null) {
                        Log.e("Success", response.status)

                        // Counts as success only when status equals "success" ignoring case and
                        // both user and token are present; a "SUCCESS" reply without a token falls
                        // to the failure toast.
                        if (response.status.equals("success", true) && response.user != null && response.token != null) {
                            Preferences.setUserFirstName(response.user.first_name)
                            Preferences.setUserLastName(response.user.last_name)
                            Preferences.setUserEmailAddress(response.user.email)
                            Preferences.setUserPassword(password)
                            Preferences.setUserToken(response.token)
                            // The flag is written after the profile and token, and on a later
                            // launch IntroActivity reads it to route straight to MainActivity.
                            Preferences.setUserSignedIn(true)

                            AccountTools.registerUserKlaviyo()

                            // Puts the drive fragment that matches the current connection state
                            // over the screen.
                            updateFragment()
                        }
                        else {
                            Toast.makeText(this, "Failed to create account ${response.message}", Toast.LENGTH_SHORT).show()
                            Log.e("Success", "Failed to sign up user ${response.message}")
                        }

                    }
                },

                Consumer {
                    error: Throwable ->

                    // Show error message
                    dismissProgressDialog()
                    println(error)
                    // Any error from the call ends here and its localized message is shown in a
                    // long toast.
                    Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
                }
            )
    }


    override fun onDestroy() {
        signInRequest?.dispose()
        super.onDestroy()
    }

    override fun usbWasConnected() {
        super.usbWasConnected()

        val manager = supportFragmentManager
        val count = manager.backStackEntryCount
        // The back stack has an entry only after a fragment transaction, such as the one after a
        // successful sign-in; that fragment is popped and rebuilt so it matches the new drive
        // state.
        if (count > 0) {
            manager.popBackStack()
            updateFragment()
        }
    }

    override fun usbWasDisconnected() {
        super.usbWasDisconnected()

        val manager = supportFragmentManager
        val count = manager.backStackEntryCount
        // The same rebuild as on connect, so the fragment changes back when the drive is removed.
        if (count > 0) {
            manager.popBackStack()
            updateFragment()
        }
    }
}
