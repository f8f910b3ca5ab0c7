package com.seltemex.petphotosaver.main.viewFiles.fragment

/**
 * Top-level state: one flag shared by every fragment in the process.
 */
private var isUserSelectingPhotos: Boolean = false

fun isUserSelectingPhotos(): Boolean
{
    return isUserSelectingPhotos
}
fun setUserSelectingPhotos(newValue: Boolean)
{
    isUserSelectingPhotos = newValue
}
