package com.seltemex.petphotosaver.utils

object Constants {

    /** Kind of drive access that worked for the connected drive; stored in Preferences by name. */
    enum class DefaultSupportedBackupType {
        PKUNKNOWN,
        PKOTGDRIVE,
        PKMOUNTEDDRIVE;

        companion object {
            /** The inverse of [toString]; any other text gives [PKUNKNOWN]. */
            @JvmStatic
            fun toDefaultSupportedBackupType(value: String): DefaultSupportedBackupType {
                return values().firstOrNull { it.toString() == value } ?: PKUNKNOWN
            }
        }
    }

    /** USB product ids of genuine drives. */
    @JvmField
    val VALID_PID = intArrayOf()

    /** USB vendor ids of genuine drives. */
    @JvmField
    val VALID_VID = intArrayOf()
}
