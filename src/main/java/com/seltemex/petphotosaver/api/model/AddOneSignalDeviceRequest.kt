/*
 * Push-device registration body: the secondary constructor puts the device id under "device_id" in
 * data, keeps the default action and platform, and sends the token.
 */
package com.seltemex.petphotosaver.api.model

data class AddOneSignalDeviceRequest(
    val data: HashMap<String, String>,
    val action: String = "addOneSignalDevice",
    val platform: String = "Android",
    val token: String
){
    constructor(device_id: String, token: String) : this(
        data = hashMapOf("device_id" to device_id),
        token = token
    )
}
