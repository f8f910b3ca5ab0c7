/*
 * Sign-up body, sent without a token: the secondary constructor packs email, password, first and
 * last name and a nullable push id into data under snake_case keys.
 */
package com.seltemex.petphotosaver.api.model

data class SignUpUserRequest(
    val data: HashMap<String, String?>,
    val action: String = "signUpUser",
    val platform: String = "Android"
){
    constructor(email: String, password: String, first_name: String, last_name: String, one_signal: String?) : this(
        data = hashMapOf("email" to email, "password" to password,
            "first_name" to first_name, "last_name" to last_name, "one_signal" to one_signal)
    )
}
