/*
 * Logout body carrying the token; the secondary constructor stores the push id, which may be null,
 * under "one_signal".
 */
package com.seltemex.petphotosaver.api.model

data class LogoutUserRequest(
    val data: HashMap<String, String?>,
    val action: String = "logoutUser",
    val platform: String = "Android",
    val token: String
){
    constructor(one_signal: String?, token: String) : this(
        data = hashMapOf("one_signal" to one_signal),
        token = token
    )
}
