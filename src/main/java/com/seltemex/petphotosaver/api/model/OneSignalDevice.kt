/*
 * Device record from push registration: an id and a platform.
 */
package com.seltemex.petphotosaver.api.model

data class OneSignalDevice(val id: String, val platform: String)
