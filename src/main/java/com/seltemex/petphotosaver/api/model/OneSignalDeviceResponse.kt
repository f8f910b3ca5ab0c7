/*
 * Device-registration reply; device and message may be null.
 */
package com.seltemex.petphotosaver.api.model

data class OneSignalDeviceResponse(val status: String, val device: OneSignalDevice?, val message: String?)
