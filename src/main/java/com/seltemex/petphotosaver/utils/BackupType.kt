package com.seltemex.petphotosaver.utils

/** How the drive is written: through the Storage Access Framework (mounted drive) or raw USB OTG. */
enum class BackupType {
    SAF,
    OTG
}
