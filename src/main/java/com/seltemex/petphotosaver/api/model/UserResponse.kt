/*
 * Carries a status string plus a user, token and message, each of which may be null.
 */
package com.seltemex.petphotosaver.api.model

data class UserResponse(val status: String, val user: User?, val token: String?, val message: String?)
