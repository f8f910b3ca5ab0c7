/*
 * Declares the Thread subclass that BackupCompleteActivity starts when storage runs low.
 */
package com.seltemex.petphotosaver.main.backup.activity

class BrontoLowStorageThread : Thread() {

    override fun run() {
    }
}
