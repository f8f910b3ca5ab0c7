/*
 * Holds a user's email, first and last name, and an optional avatar.
 */
package com.seltemex.petphotosaver.api.model

data class User(
    val email: String,
    val first_name: String,
    val last_name: String,
    val avatar: String?
)
