/*
 * Listener for ViewFilesLoader search start, completion and failure, called on the main thread.
 */
package com.seltemex.petphotosaver.main.viewFiles

interface ViewFilesLoadingInterface {
    fun viewFilesLoadingWasStarted()
    fun viewFilesLoadingWasCompleted()
    fun viewFilesLoadingFailed()
}
