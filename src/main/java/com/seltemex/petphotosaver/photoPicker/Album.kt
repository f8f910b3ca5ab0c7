/*
 * Holds a named album and its AlbumPhoto list, and packs both into a Parcel so an album can travel
 * inside a fragment Bundle; the Parcel constructor must read the name first and then the list, the
 * same order writeToParcel writes them.
 */
package com.seltemex.petphotosaver.photoPicker

import android.os.Parcel
import android.os.Parcelable

class Album (val name : String, var photos : ArrayList<AlbumPhoto> = ArrayList()) : Parcelable{
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            ArrayList<AlbumPhoto>().apply { parcel.readList(this as List<Any?>, AlbumPhoto::class.java.classLoader) }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Each AlbumPhoto is written through its own Parcelable support, and readList in the
        // constructor rebuilds them with AlbumPhoto's class loader.
        parcel.writeList(photos as List<Any?>)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel): Album {
            return Album(parcel)
        }

        override fun newArray(size: Int): Array<Album?> {
            return arrayOfNulls(size)
        }
    }
}
