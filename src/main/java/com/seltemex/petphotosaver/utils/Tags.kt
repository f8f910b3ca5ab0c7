package com.seltemex.petphotosaver.utils

// Log tags. All three forms compile to a static getTAG(Object) on the JVM, so the extension
// function and the extension property carry their own JVM names.

/** The log tag of [obj]: its class's simple name. */
fun getTAG(obj: Any): String = tagOf(obj.javaClass)

/** The log tag of the receiver: its class's simple name. */
@JvmName("getTAGOfReceiver")
fun Any.getTAG(): String = tagOf(javaClass)

/** The log tag of the receiver: its class's simple name. */
val Any.TAG: String
    @JvmName("getTAGProperty")
    get() = tagOf(javaClass)

// Anonymous classes have an empty simple name; they get the last part of their binary name
// (e.g. "BackupSearcher$search$1") instead, so a tag is never empty.
private fun tagOf(cls: Class<*>): String {
    val simpleName = cls.simpleName
    return if (simpleName.isNotEmpty()) simpleName else cls.name.substringAfterLast('.')
}
