/*
 * Shows the create-account form, checks its five fields in a fixed order and, when all pass, sends
 * a sign-up request and stores the returned account in Preferences. initUI wires the background
 * tap, back button and create button, and builds the privacy message with two clickable spans that
 * open pages in WebViewActivity. createAccount stops at the first failing check and shows one
 * alert. Only when every check passes does makeSignUpRequest subscribe on a background scheduler
 * and handle the result on the main thread. The request's Disposable is kept so onDestroy can
 * cancel it.
 */
package com.seltemex.petphotosaver.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.SignUpUserRequest
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebViewActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CreateAccountActivity: SocialLoginBaseActivity() {
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Null until the first request. Each new request overwrites it, so onDestroy disposes only the
     * latest one.
     */
    private var signUpRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        initUI()
    }

    private fun initUI() {
        val parentView = findViewById<ConstraintLayout>(R.id.parentView)
        parentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideKeyboardIfNeeded()
            }
        })
        // One variable is reused for the back button and the create button. Typing it as View lets
        // it hold both the ImageButton and the Button.
        var button: View = findViewById<ImageButton>(R.id.app_bar_back_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<TextView>(R.id.app_bar_title).text = getString(R.string.intro_sign_in)
        button = findViewById<Button>(R.id.btn_create_account_create)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                createAccount()
            }
        })
        setLinksClickable()
    }

    private fun setLinksClickable() {
        // Create the SpannableString
        val string = getString(R.string.account_privacy_message)
        val ss = SpannableString(getString(R.string.account_privacy_message))
        val termsString = getString(R.string.account_terms_of_service)
        val policyString = getString(R.string.account_privacy_policy)
        // indexOf finds the first occurrence of each phrase in the message. For example, a start
        // of 10 and a length of 16 gives a span of 10 to 26, with the end exclusive. If a phrase
        // is absent, the start is -1 and setSpan throws.
        val termsStart = string.indexOf(termsString)
        val termsEnd = termsStart + termsString.length
        val policyStart = string.indexOf(policyString)
        val policyEnd = policyStart + policyString.length
        val termsClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openURL("https://appmaker.example/pages/terms-conditions")
            }

            // Overrides the default link look: the span stays underlined but is drawn in the
            // medium grey colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(this@CreateAccountActivity, R.color.pps_med_grey)
            }
        }
        val policyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openURL("https://appmaker.example/pages/privacy-policy")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(this@CreateAccountActivity, R.color.pps_med_grey)
            }
        }
        // EXCLUSIVE_EXCLUSIVE means text inserted right at either edge of a phrase is not covered
        // by its span.
        ss.setSpan(termsClick, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(policyClick, policyStart, policyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val message = findViewById<TextView>(R.id.tv_create_account_privacy_message)
        message.setLinksClickable(true)
        // LinkMovementMethod routes taps on the TextView to the ClickableSpans. Without it,
        // neither onClick would fire.
        message.movementMethod = LinkMovementMethod.getInstance()
        message.setText(ss, TextView.BufferType.SPANNABLE)
    }

    fun openURL(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("EXTRA_URL", url)
        startActivity(intent)
    }

    private fun createAccount() {
        var text = findViewById<EditText>(R.id.et_create_account_first_name)
        // Trims every character with a code at or below a space from both ends, which covers
        // spaces, tabs, newlines and control characters. For example, "  Ann " becomes "Ann", and
        // an all-blank entry becomes empty and fails the length check.
        val firstName: String = text.getText().toString().trim { it <= ' ' }
        text = findViewById<EditText>(R.id.et_create_account_last_name)
        val lastName: String = text.getText().toString().trim { it <= ' ' }
        text = findViewById<EditText>(R.id.et_create_account_email)
        val email: String = text.getText().toString().trim { it <= ' ' }
        text = findViewById<EditText>(R.id.et_create_account_password)
        // The password is trimmed too, so leading and trailing spaces never become part of it. The
        // confirm field is trimmed the same way before the two are compared.
        val password: String = text.getText().toString().trim { it <= ' ' }
        text = findViewById<EditText>(R.id.et_create_account_confirm_password)
        val confirmPass: String = text.getText().toString().trim { it <= ' ' }
        // Checks run as first name, last name, email, password length, then match. Only the first
        // failure is reported, and the request is sent only when all five pass.
        if (!AccountTools.isFirstNameValid(firstName)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_first_name))
        } else if (!AccountTools.isLastNameValid(lastName)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_last_name))
        } else if (!AccountTools.isValidEmail(email)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_email))
        } else if (!AccountTools.isPasswordValid(password)) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_invalid_password))
        } else if (password != confirmPass) {
            showSimpleAlert(getString(R.string.common_error), getString(R.string.account_password_mismatch))
        } else {
            makeSignUpRequest(email, firstName, lastName, password)
        }
    }

    private fun makeSignUpRequest(email: String, firstName: String, lastName: String, password: String) {
        // Both the success and error callbacks dismiss this dialog.
        showProgressDialogWithMessage("Signing Up. Please wait...")
        val apiService = ApiService.create()
        // The request also carries Preferences.osPlayerId. The network work runs on the
        // computation scheduler and results are delivered on the main thread, so the callbacks can
        // touch views.
        signUpRequest = apiService.signUp(SignUpUserRequest(email, password, firstName, lastName, Preferences.osPlayerId))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissProgressDialog()
                    if (it != null) {
                        // Success needs all three conditions: a "success" status in any letter
                        // case, a user and a token. Otherwise the else branch reports it.message.
                        if (it.status.equals("success", ignoreCase = true) && it.user != null && it.token != null) {
                            Preferences.setUserFirstName(it.user.first_name)
                            Preferences.setUserLastName(it.user.last_name)
                            Preferences.setUserEmailAddress(it.user.email)
                            // The password stored is the trimmed value typed here, since it is
                            // taken from the parameter and not from the response.
                            Preferences.setUserPassword(password)
                            Preferences.setUserToken(it.token)
                            Preferences.setUserSignedIn(true)
                            val params = Bundle()
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
                            // Runs after the name and email are saved because registerUserKlaviyo
                            // reads them from Preferences.
                            AccountTools.registerUserKlaviyo()
                            updateFragment()
                        } else {
                            // The server answered without a usable account. The user sees a short
                            // toast with the server's message, and it is also logged.
                            Toast.makeText(this, "Failed to create account " + it.message, Toast.LENGTH_SHORT).show()
                            Log.e("Success", "Failed to sign up user " + it.message)
                        }
                    }
                }, {
                    // Handles any error from the request chain. The progress dialog is dismissed
                    // and the error's localized message is shown in a long toast.
                    dismissProgressDialog()
                    println(it)
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                })

    }

    override fun onDestroy() {
        // Cancels an unfinished sign-up so its callbacks don't run against the destroyed activity.
        signUpRequest?.dispose()
        super.onDestroy()
    }

    /**
     * Both USB callbacks act only when the back stack holds at least one entry. They pop the top
     * entry and then call updateFragment.
     */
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
