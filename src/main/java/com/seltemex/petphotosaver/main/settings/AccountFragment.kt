/*
 * Lets the signed-in user change their first name, last name and password, with the email shown
 * read-only. initUI fills the fields from Preferences and wires the save and back buttons. A save
 * tap runs updateAccount, which validates the input and passes it to saveChanges. saveChanges
 * sends an UpdateUserRequest through ApiService on a background scheduler, writes the returned
 * user data back into Preferences and shows an alert. The subscription is kept in updateRequest so
 * onDestroy can cancel a request that has not finished.
 */
package com.seltemex.petphotosaver.main.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.api.model.UpdateUserRequest
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.utils.Preferences

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AccountFragment : BaseFragment() {

    private lateinit var firstNameInput: EditText
    private lateinit var lastNameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var newPasswordInput: EditText
    private lateinit var emailInput: EditText
    /**
     * Non-null once a save has started; holds the live subscription that onDestroy disposes.
     */
    private var updateRequest: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_account, container, false)
        // Initialize UI components and set listeners
        initUI(view)
        // A touch anywhere on the background hides the keyboard; returning true marks the event as
        // handled.
        view.setOnTouchListener { v: View, event: MotionEvent ->
            hideKeyboardIfNeeded()
            true
        }
        return view
    }

    private fun initUI(view: View) {
        view.setOnClickListener {
            hideKeyboardIfNeeded()
        }

        emailInput = view.findViewById(R.id.et_account_email)
        firstNameInput = view.findViewById(R.id.et_account_first_name)
        lastNameInput = view.findViewById(R.id.et_account_last_name)
        passwordInput = view.findViewById(R.id.et_account_password_current)
        newPasswordInput = view.findViewById(R.id.et_account_password_new)

        passwordInput.hint = getString(R.string.account_current_password)
        newPasswordInput.hint = getString(R.string.account_new_password)

        // Set initial values from the stored preferences
        emailInput.setText(Preferences.userEmailAddress)
        // The email address is shown for reference only and cannot be edited.
        emailInput.isEnabled = false
        firstNameInput.setText(Preferences.userFirstName)
        lastNameInput.setText(Preferences.userLastName)


        val saveButton: View = view.findViewById(R.id.btn_account_save)
        saveButton.setOnClickListener { updateAccount() }

        val btnUpdate: View = view.findViewById(R.id.btn_account_save)
        btnUpdate.setOnClickListener { updateAccount() }

        // Back Button
        view.findViewById<View>(R.id.app_bar_back_button).setOnClickListener {
            // The back action runs only while the fragment is attached to a FragmentManager.
            fragmentManager?.let {
                hideKeyboardIfNeeded()
                goBack()
            }
        }
        view.findViewById<TextView>(R.id.app_bar_title).text = "My Account"
    }

    private fun updateAccount() {
        // The Toasts and getString calls below need a context, so a detached fragment does
        // nothing.
        if (context == null) return

        val firstName = firstNameInput.text.toString().trim()
        val lastName = lastNameInput.text.toString().trim()
        val password = passwordInput.text.toString()
        val newPassword = newPasswordInput.text.toString()

        // Validation for blank fields and passwords
        when {
            // The names are trimmed first, so a name made only of spaces counts as blank.
            firstName.isEmpty() || lastName.isEmpty() -> {
                Toast.makeText(context, getString(R.string.account_blank_field), Toast.LENGTH_SHORT).show()
            }
            // A current password that is entered but too short is rejected, for example "abc" with
            // 3 characters.
            password.isNotEmpty() && password.length < 6 -> {
                Toast.makeText(context, getString(R.string.account_invalid_password), Toast.LENGTH_SHORT).show()
            }
            (password.isNotEmpty() || newPassword.isNotEmpty()) && (password.length < 6 || newPassword.length < 6) -> {
                Toast.makeText(context, getString(R.string.account_invalid_password), Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Prepare data for API call
                val oldPass : String? = if (password.isEmpty() || newPassword.isEmpty()) null else password
                // After validation the two fields are either both empty or both at least 6
                // characters long, so both passwords are null unless a change was requested.
                val newPass : String? = if (password.isEmpty() || newPassword.isEmpty()) null else newPassword

                val apiService = ApiService.create()

                saveChanges(firstName, lastName, oldPass, newPass)
                apiService.updateUser(UpdateUserRequest(firstName, lastName, oldPass, newPass, Preferences.userToken, null))
            }
        }
    }

    fun saveChanges(firstName: String, lastName: String, password: String?, newPassword: String?) {
        hideKeyboardIfNeeded()
        // The overlay stays up until one of the subscribe callbacks calls hideProgress.
        showProgressWithMessage("Updating account. Please wait...")

        val apiService = ApiService.create()

        val request = UpdateUserRequest(firstName, lastName, password, newPassword, Preferences.userToken, null)

        // The call runs on the computation scheduler, and the result is delivered on the main
        // thread so the callbacks can touch views and show alerts.
        updateRequest = apiService.updateUser(request)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                hideProgress()
                // A null response only hides the progress overlay, with no alert.
                response?.let {
                    Log.e("Success", it.status)
                    // Preferences change only when the status is "success", in any letter case,
                    // and a user object is returned.
                    if (it.status.equals("success", ignoreCase = true) && it.user != null) {
                        Preferences.setUserFirstName(it.user.first_name)
                        Preferences.setUserLastName(it.user.last_name)
                        Preferences.setUserEmailAddress(it.user.email)
                        password?.let { Preferences.setUserPassword(it) }
                        // The stored token is replaced only when the server sends a new one.
                        it.token?.let { Preferences.setUserToken(it) }
                        showSimpleAlert("Success", "Account successfully updated.")
                    } else {
                        // Any other status shows the server's own message text.
                        showSimpleAlert(getString(R.string.common_error), it.message)
                    }
                }
            }, { e ->
                hideProgress()
                // A network or parsing error shows a generic failure message; the error itself is
                // not shown.
                showSimpleAlert(getString(R.string.common_error), getString(R.string.account_update_failure))
            })
    }

    override fun onDestroy() {
        // A reply after the screen is gone would reach a detached fragment: the request ends with it.
        if (updateRequest?.isDisposed == false) hideProgress()
        // The safe call makes this a no-op when no save was ever started.
        updateRequest?.dispose()
        super.onDestroy()
    }

    companion object {
        fun newInstance(): AccountFragment {
            return AccountFragment()
        }
    }
}
