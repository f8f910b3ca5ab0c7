/*
 * Builds the body of a social-login request. The action and platform default to fixed strings, and
 * the caller-supplied fields go into a single data map.
 */
package com.seltemex.petphotosaver.api.model

data class SocialLoginRequest(
    val data: HashMap<String, Any?>,
    val action: String = "socialLogin",
    val platform: String = "Android"
) {
    /**
     * Packs the fields under fixed snake_case keys. one_signal may be null, but its key is still
     * stored, with a null value.
     */
    constructor(
        email: String,
        first_name: String,
        last_name: String,
        social_id: String,
        social_network: String,
        one_signal: String?
    ) : this(
        data = hashMapOf(
            "email" to email,
            "first_name" to first_name,
            "last_name" to last_name,
            "social_id" to social_id,
            "social_network" to social_network,
            "one_signal" to one_signal
        )
    )
}
