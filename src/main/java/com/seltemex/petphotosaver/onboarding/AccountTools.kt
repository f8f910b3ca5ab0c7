/*
 * Holds the checks for sign-up form fields and a background call that sends the stored user's
 * email and names to a registration endpoint. The checks are pure and read only their argument.
 * The registration call reads its values from Preferences, so it has to run after those values are
 * saved.
 */
package com.seltemex.petphotosaver.onboarding

import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import com.seltemex.petphotosaver.api.ApiService
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.utils.getTAG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AccountTools {

    fun isFirstNameValid(firstName: String): Boolean {
        return firstName.length > 0
    }

    fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isPasswordValid(password: String): Boolean {
        // Six characters passes and five fails. Length is counted on the string as passed, so any
        // trimming the caller does changes the result.
        return password.length >= 6
    }

    fun isLastNameValid(lastName: String): Boolean {
        return lastName.length > 0
    }

    fun registerUserKlaviyo() {
        val klaviyoBaseURL = "https://portal.vendor.example/products/mobile/pps/register?"
        val apiService = ApiService.create()
        val email : String = Preferences.userEmailAddress;
        val firstName : String = Preferences.userFirstName
        val lastName : String = Preferences.userLastName
        val call = apiService.registerEmailWithKlaviyo(klaviyoBaseURL, email, firstName, lastName)
        // The response body and status are ignored. Only transport-level failures reach onFailure,
        // where they are logged.
        call.enqueue(object: Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

            }
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e(getTAG(), "Klaviyo registration failed")
            }
        })
    }
}
