/*
 * Holds one photo's URI string and whether it is currently selected, and packs both into a Parcel.
 * The flag travels as one byte, 1 for true and 0 for false, and the Parcel constructor reads the
 * string and then that byte, matching writeToParcel's order.
 */
package com.seltemex.petphotosaver.photoPicker

import android.os.Parcel
import android.os.Parcelable

class AlbumPhoto(val uri: String, var isSelected: Boolean = false) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AlbumPhoto> {
        override fun createFromParcel(parcel: Parcel): AlbumPhoto {
            return AlbumPhoto(parcel)
        }

        override fun newArray(size: Int): Array<AlbumPhoto?> {
            return arrayOfNulls(size)
        }
    }


}
