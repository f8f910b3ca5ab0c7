/*
 * Logout reply: a status string and a message that may be null.
 */
package com.seltemex.petphotosaver.api

data class GenericResponse(
    val status: String,
    val message: String?,
)
