/*
 * Callbacks BackupSearcher posts on the main thread to report search progress.
 */
package com.seltemex.petphotosaver.main.backup

interface BackupSearcherInterface
{
	fun didStartSearching()

	fun didSearchFile(savedForBackup: Boolean)

	fun searchIsComplete()

	fun searchIsCanceled()
}
