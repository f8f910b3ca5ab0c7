/*
 * Sign-in body, sent without a token: the secondary constructor packs email, password and a
 * nullable push id into data.
 */
package com.seltemex.petphotosaver.api.model

data class SignInUserRequest(
    val data: HashMap<String, String?>,
    val action: String = "signInUser",
    val platform: String = "Android"
){
    constructor(email: String, password: String, one_signal: String?) : this(
        data = hashMapOf("email" to email, "password" to password, "one_signal" to one_signal)
    )
}
