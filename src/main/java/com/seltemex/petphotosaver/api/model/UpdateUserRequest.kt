/*
 * Builds the body of a user-update request. The profile and password fields go into the data map,
 * while the token stays a top-level field.
 */
package com.seltemex.petphotosaver.api.model

data class UpdateUserRequest(
    val data: HashMap<String, Any?>,
    val action: String = "updateUser",
    val platform: String = "Android",
    val token: String
) {
    /**
     * Every key is always added to data, even when its value is null.
     */
    constructor(
        first_name: String?,
        last_name: String?,
        password: String?,
        new_password: String?,
        token: String,
        avatar: String?
    ) : this(
        data = hashMapOf(
            "first_name" to first_name,
            "last_name" to last_name,
            "password" to password,
            "new_password" to new_password,
            "avatar" to avatar
        ),
        token = token
    )
}
