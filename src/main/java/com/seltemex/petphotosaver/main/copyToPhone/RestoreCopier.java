/*
 * Restores photo and video files from a USB drive into album folders under the shared Pictures
 * directory, running the work on an AsyncTask and reporting each step to a RestoreCopierInterface.
 * startRestore launches the task. Its background step first walks the assets held by the
 * RestoreData singleton, recursing into directories and queuing files that match the image or
 * video choices while adding to RestoreData's totals. It then copies the queued files one by one,
 * updating RestoreData's counters, recording album names in Preferences and publishing each result
 * to the main thread. cancelRestore or a USB disconnect stops the run between files.
 */
package com.seltemex.petphotosaver.main.copyToPhone;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.seltemex.petphotosaver.infrastructure.PKAsset;
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem;
import com.seltemex.petphotosaver.infrastructure.drive.PKC_USBAsset;
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver;
import com.seltemex.petphotosaver.utils.Preferences;
import com.seltemex.petphotosaver.utils.Tools;

import java.io.File;
import java.util.ArrayList;

/**
 * The RestoreCopier class is responsible for restoring the files from the USB drive
 * into album folders under the Android Environment.DIRECTORY_PICTURES folder.
 */

public class RestoreCopier implements PetPhotoSaver.USBConnectionInterface {
    private static final String TAG = "RestoreCopier";
    /**
     * Set from another thread and read by the background loop, hence volatile; it is checked only
     * between files.
     */
    private volatile boolean isCanceled = false;
    /**
     * Set on the first failed copy; it stops the loop and makes onPostExecute report
     * restoreDidFail.
     */
    private boolean restoreDidFail = false;
    private ArrayList<PKAsset> assetsToRestore;
    /**
     * Album names already restored, stored in lower case so the check in the copy loop ignores
     * case.
     */
    private ArrayList<String> restoredAlbums;
    private RestoreCopierTask restoreCopierTask;
    private RestoreCopierInterface restoreCopierInterface;

    @Override
    public void usbWasDisconnected() {
        cancelRestore();
        PetPhotoSaver.clearUSBConnectionInterface();
    }

    @Override
    public void usbWasConnected() { }

    /**
     * Carries one file's outcome from the background thread to onProgressUpdate on the main
     * thread.
     */
    private class RestoreCopierProgress {
        public PKAsset restoreAsset;
        public Boolean restoreSuccess;
        public File  restoredFile;

        RestoreCopierProgress(PKAsset asset, Boolean status, File file) {
            restoreAsset = asset;
            restoreSuccess = status;
            restoredFile = file;
        }
    }

    public RestoreCopier(RestoreCopierInterface interfaceCallback) {
        // Registering here means a USB disconnect cancels this restore from construction on, even
        // before startRestore runs.
        PetPhotoSaver.setUSBConnectionInterface(this);
        restoreCopierInterface = interfaceCallback;
        assetsToRestore = new ArrayList<>();
        restoredAlbums = Preferences.Companion.getRestoredAlbums();
    }

    public class RestoreCopierTask extends AsyncTask<Integer, RestoreCopierProgress, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (restoreCopierInterface != null) {
                restoreCopierInterface.didStartRestore();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // These two callbacks, and the ones made inside loadRestoreDataForAssets, run on the
            // background thread, not the main thread.
            restoreCopierInterface.didStartLoadingAssets();
            loadRestoreDataForAssets(RestoreData.Companion.getInstance().getRestoreAssets());
            restoreCopierInterface.didFinishLoadingAssets();

            for (PKAsset asset : assetsToRestore) {
                if (isCanceled || restoreDidFail) {
                    break;
                }
                // Every queued asset must be a PKC_USBAsset, or this cast throws.
                PKC_USBAsset restoreAsset = (PKC_USBAsset) asset;
                Log.e(TAG, "Restoring asset " + restoreAsset.getAssetName());
                Boolean restoreSuccess = PKC_FileSystem.getInstance().copyAssetToPhone(restoreAsset, getCopyPathForAsset(restoreAsset));
                if (restoreSuccess) {
                    // For example, an album "Dogs" is saved to Preferences as "Dogs" but kept here
                    // as "dogs", so a later asset in "DOGS" does not save it again.
                    if (!restoredAlbums.contains(restoreAsset.getAlbumName().toLowerCase())) {
                        Preferences.Companion.saveRestoredAlbum(restoreAsset.getAlbumName());
                        restoredAlbums.add(restoreAsset.getAlbumName().toLowerCase());
                    }
                    Log.e(TAG, "Asset successfully restored " + restoreAsset.getAssetName());
                    // The counts and bytes logged here are read before the increments below, so
                    // the first success logs 0 of N. The percentage is bytes restored over bytes
                    // to restore, times 100 and truncated: 250 of 1000 bytes gives 25%.
                    Log.e(TAG, String.format("Restore progress: %d of %d files copied",
                            RestoreData.Companion.getInstance().getAssetsRestored(),
                            RestoreData.Companion.getInstance().getAssetsToRestore()));
                    Log.e(TAG, "Restore progress: " + (int)((double) RestoreData.Companion.getInstance().getBytesRestored() /
                            RestoreData.Companion.getInstance().getBytesToRestore() * 100.0) + "%");
                    RestoreData.Companion.getInstance().setAssetsRestored(RestoreData.Companion.getInstance().getAssetsRestored() + 1);
                    RestoreData.Companion.getInstance().setBytesRestored(RestoreData.Companion.getInstance().getBytesRestored() + restoreAsset.getFileSize());
                    // Scanning makes the copied file show up in the media store.
                    MediaScannerConnection.scanFile(PetPhotoSaver.getContext(), new String[] {getCopyPathForAsset(restoreAsset)}, null, null); // typed by the file's extension
                } else {
                    Log.e(TAG, "Asset restore failed " + restoreAsset.getAssetName());
                    RestoreData.Companion.getInstance().setRestoreStatus(RestoreData.RestoreStatus.DID_FAIL_UNKNOWN_ERROR);
                    restoreDidFail = true;
                }
                // Failures are published too, so the interface hears about the failed file before
                // the loop stops on its next check.
                publishProgress(new RestoreCopierProgress(restoreAsset, restoreSuccess, new File(getCopyPathForAsset(restoreAsset))));
            }
            // The return value is unused; onPostExecute decides the outcome from the flags.
            return null;
        }

        @Override
        protected void onProgressUpdate(RestoreCopierProgress... values) {
            super.onProgressUpdate(values);
            RestoreCopierProgress copierProgress = values[0];
            if (restoreCopierInterface != null) {
                if (copierProgress.restoreSuccess) {
                    restoreCopierInterface.didRestoreFileSuccessfully(copierProgress.restoreAsset, copierProgress.restoredFile);
                } else {
                    restoreCopierInterface.restoreFileFailed(copierProgress.restoreAsset);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            restoreCopierInterface.restoreDidCancel();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (restoreCopierInterface != null) {
                if (isCancelled()) {
                    restoreCopierInterface.restoreDidCancel();
                } else if (restoreDidFail) {
                    restoreCopierInterface.restoreDidFail();
                } else {
                    restoreCopierInterface.didCompleteRestore();
                }
            }
        }
    }

    public void startRestore() {
        restoreCopierTask = new RestoreCopierTask();
        restoreCopierTask.execute();
    }

    public void cancelRestore() {
        // The status is set even when no task exists; with no task the interface is told directly,
        // otherwise it hears through onCancelled.
        RestoreData.Companion.getInstance().setRestoreStatus(RestoreData.RestoreStatus.DID_CANCEL);
        isCanceled = true;
        if (restoreCopierTask != null) {
            // Passing true also interrupts the worker thread, besides marking the task cancelled.
            restoreCopierTask.cancel(true);
        } else if (restoreCopierInterface != null) {
            restoreCopierInterface.restoreDidCancel();
        }
    }

    /**
     * Walks the tree depth first: directories recurse and files that pass assetNeedsRestore are
     * queued. didStartLoadingAssets fires again at each recursion level, so it can arrive several
     * times per run.
     */
    public void loadRestoreDataForAssets(ArrayList<PKAsset> assets) {
        restoreCopierInterface.didStartLoadingAssets();

        for (PKAsset asset : assets) {
            if (asset.isDirectory()) {
                loadRestoreDataForAssets(asset.listFiles());
            } else {
                if (assetNeedsRestore(asset)) {
                    saveAssetForRestore(asset);
                }
            }
        }
    }

    /**
     * A file qualifies when images are enabled and its name is a photo, or when videos are enabled
     * and its name is a video; with both disabled nothing is queued.
     */
    private boolean assetNeedsRestore(PKAsset asset) {
        return  (RestoreData.Companion.getInstance().getShouldRestoreImages() &&
                Tools.INSTANCE.isPhotoFile(asset.getAssetName())) ||
                (RestoreData.Companion.getInstance().getShouldRestoreVideos() &&
                Tools.INSTANCE.isVideoFile(asset.getAssetName()));
    }

    private void saveAssetForRestore(PKAsset asset) {
        assetsToRestore.add(asset);
        RestoreData.Companion.getInstance().setAssetsToRestore(RestoreData.Companion.getInstance().getAssetsToRestore() + 1);
        RestoreData.Companion.getInstance().setBytesToRestore(RestoreData.Companion.getInstance().getBytesToRestore() + asset.getFileSize());
    }

    /**
     * Takes the album from RestoreData's restore album, or from the asset's parent folder name
     * when that is null or empty. For example, rex.jpg in folder Pets with no restore album maps
     * to Pictures/Pets/rex.jpg. mkdirs runs on every call and its result is ignored, so a folder
     * that already exists causes no error.
     */
    private String getCopyPathForAsset(PKAsset asset) {
        String copyAlbumPath;

        String albumName = RestoreData.Companion.getInstance().getRestoreAlbum();

        if (RestoreData.Companion.getInstance().getRestoreAlbum() == null || RestoreData.Companion.getInstance().getRestoreAlbum().isEmpty()) {
            albumName = asset.getParent().getAssetName();
        }

        copyAlbumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + albumName;

        File albumDir = new File(copyAlbumPath);
        albumDir.mkdirs();

        return albumDir + File.separator + asset.getAssetName();
    }

    // RestoreCopierInterface

    public interface RestoreCopierInterface {
        void didStartRestore();
        void didCompleteRestore();
        void restoreDidFail();
        void restoreDidCancel();
        void didStartLoadingAssets();
        void didFinishLoadingAssets();
        void didRestoreFileSuccessfully(PKAsset restoreAsset, File restoredFile);
        void restoreFileFailed(PKAsset restoreAsset);
    }
}
