/*
 * Picks and manages the single drive file system used to back photos up onto USB storage, and
 * copies files between the phone and the drive. getInstance() builds a SAF or OTG subclass from
 * saved preferences. CheckUsbTypeTask rewrites those preferences from what it detects and drops an
 * instance of the wrong kind. setupDirectories() runs the subclass's directory setup in the
 * background, and the directory and record assets that setup provides are then used by the copy,
 * reset and record methods. Progress goes into the static status and to one static listener.
 */
package com.seltemex.petphotosaver.infrastructure.drive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset;
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver;
import com.seltemex.petphotosaver.utils.BackupType;
import com.seltemex.petphotosaver.utils.BitmapTools;
import com.seltemex.petphotosaver.utils.Constants;
import com.seltemex.petphotosaver.utils.Preferences;
import com.seltemex.petphotosaver.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PKC_FileSystem {

    public static final String TAG = "PKC_FileSystem";
    /**
     * Shared by every instance and by both tasks; when null, status still changes but nobody is
     * told.
     */
    protected static PKC_FileSystemInterface pkc_fileSystemInterface = null;
    /**
     * Written by the tasks and by setupDirectories(); getInstance() sets it back to NOT_STARTED
     * only when it builds a new instance.
     */
    public static PKC_FileSystemStatus status = PKC_FileSystemStatus.NOT_STARTED;
    /**
     * While this stays true, setupDirectories() starts a real setup; once false, it reports
     * success straight away without running a task.
     */
    protected boolean needsSetupDirectories = true;
    /**
     * Non-null only while a setup task is running, which stops a second one from starting;
     * onPostExecute clears it.
     */
    private SetupDirectoriesTask setupDirectoriesTask = null;
    /**
     * Holds only the task from the latest checkUsbType() call, so reset() can cancel that one and
     * no earlier ones.
     */
    private static CheckUsbTypeTask checkUsbTypeTask;
    private static PKC_FileSystem _pkFileSystem = null;

    /**
     * Null until assigned. In this class only resetDrive() and clearPetProfiles() assign any of
     * them (backupsDirectory and petProfileRecords).
     */
    protected PKC_USBAsset rootDirectory;
    protected PKC_USBAsset backupsDirectory;
    protected PKC_USBAsset backupRecords;
    protected PKC_USBAsset driveRecords;
    protected PKC_USBAsset petProfileRecords;
    protected PKC_USBAsset resetRecords;

    /**
     * The listener is static, so reset() does not clear it and it stays in place for the next
     * instance.
     */
    public static void setDetectingUSBTypeInterface(PKC_FileSystemInterface pkc_fileSystemInterface) {
        PKC_FileSystem.pkc_fileSystemInterface = pkc_fileSystemInterface;
    }

    /**
     * Dismisses the current instance's dialogs and cancels detection with interrupt allowed. It
     * then drops the instance, so the next getInstance() reads the preferences afresh.
     */
    public static void reset() {

        if (_pkFileSystem != null) {
            _pkFileSystem.clearDialogs();
        }

        if (checkUsbTypeTask != null) {
            checkUsbTypeTask.cancel(true);
        }

        _pkFileSystem = null;
    }

    /**
     * Builds the instance lazily. SAF wins if either preference points to it: a default type of
     * PKOTGDRIVE with backup type SAF still gives PKC_SAF_FileSystem. Later preference changes
     * only take effect after reset() or a mismatch found by detection.
     */
    public static PKC_FileSystem getInstance() {
        if (_pkFileSystem == null) {
            status = PKC_FileSystemStatus.NOT_STARTED;

            if (Preferences.Companion.getDefaultSupportedBackupType() == Constants.DefaultSupportedBackupType.PKMOUNTEDDRIVE || Preferences.Companion.getBackupType() == BackupType.SAF) {
                _pkFileSystem = new PKC_SAF_FileSystem();
            } else {
                _pkFileSystem = new PKC_OTG_FileSystem();
            }
        }
        return _pkFileSystem;
    }

    /**
     * Each call starts a new detection task even when one is already running.
     */
    public static void checkUsbType() {
        checkUsbTypeTask = new CheckUsbTypeTask();
        checkUsbTypeTask.execute();
    }

    public abstract String getVolumeName();

    public abstract long getTotalSpace();

    public abstract long getFreeSpace();

    public abstract boolean hasDrivePermissions(Activity activity);

    public abstract void permissionsGranted();

    /**
     * Runs on the background thread of SetupDirectoriesTask; true leads to READING_SUCCEED, false
     * to READING_FAILED.
     */
    protected abstract Boolean setupDirectoriesTask();

    public abstract void requestPermissions(Activity activity);

    /**
     * Does nothing by default; reset() calls it before dropping the instance.
     */
    public void clearDialogs() {

    }

    public boolean writeProfileToDrive() {
        return false;
    }

    /**
     * The photo is written first and the thumbnail only if that succeeded, so true means both are
     * on the drive. Only the three caught exception types turn into false here.
     */
    public boolean copyAssetToUsbDrive(PKPhoneAsset assetToCopy) {

        boolean success = false;

        try {

            File inputPhotoFile = new File(assetToCopy.getFilePath());

            File photoWithLabelFile;


            // Created before any image work, inside backupsDirectory, with a name taken from the
            // phone asset's name; its thumbnail name is used further down.
            PKC_USBAsset photoUsbAsset = backupsDirectory.createFile(Tools.INSTANCE.getFileName(assetToCopy.getAssetName()));

            if (Preferences.Companion.isDisplayLabelsEnabled()) {
                // Two lines, for example "Prediction: cat" and "Probability: 0.93", taken from the
                // stored classification result.
                String overlayText = "Prediction: " + assetToCopy.getTfResult().getLabel() + "\nProbability: " + assetToCopy.getTfResult().getProbability();
                photoWithLabelFile = File.createTempFile("imagewithlabel", "jpeg", PetPhotoSaver.getContext().getCacheDir());
                photoWithLabelFile.mkdirs();
                // createTempFile has already made the file, so it is deleted here and the
                // FileOutputStream below creates it again.
                if (photoWithLabelFile.exists()) {
                    photoWithLabelFile.delete();
                }
                // Decoded at reduced size, then forced to exactly 500x500 whatever its shape: a
                // 4000x3000 photo is squashed to a square.
                Bitmap bitmap = BitmapTools.INSTANCE.decodeSampledBitmapFromFile(inputPhotoFile, 500, 500);
                bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);

                Canvas canvas = new Canvas(bitmap);

                Paint textPaint = new Paint();

                textPaint.setColor(Color.WHITE);
                textPaint.setStrokeWidth(30);

                Paint background = new Paint();

                background.setStyle(Paint.Style.FILL);
                background.setColor(Color.rgb(0, 0, 0));
                background.setAlpha(128);


                canvas.drawBitmap(bitmap, 0, 0, textPaint);

                // Half-transparent black band across the top 40 pixels (alpha 128 of 255), behind
                // the text baselines at y = 20 and 20 plus the text size.
                canvas.drawRect(0, 0, 500, 40, background);
                // drawText keeps to one line, so each line of the text is drawn below the last.
                String[] overlayLines = overlayText.split("\n");
                for (int i = 0; i < overlayLines.length; i++) {
                    canvas.drawText(overlayLines[i], 20, 20 + i * textPaint.getTextSize(), textPaint);
                }

                // Opened only now, so a photo that cannot be decoded or scaled leaves no open stream.
                FileOutputStream fileOutputStream = new FileOutputStream(photoWithLabelFile);
                // JPEG at quality 90 from 100; the drive gets this labelled copy, not the original
                // bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                photoWithLabelFile = inputPhotoFile;
            }


            success = writeFileToDrive(photoWithLabelFile, photoUsbAsset);
            // The labelled copy is a temporary file in the cache; the original stays.
            if (photoWithLabelFile != inputPhotoFile) {
                photoWithLabelFile.delete();
            }

            if (success) {
                // A separate file beside the photo, holding the PNG thumbnail.
                PKC_USBAsset thumbnailAsset = backupsDirectory.createFile(photoUsbAsset.getAssetThumbnailName());
                success = writeThumbnailToDrive(assetToCopy, thumbnailAsset);
            }
        } catch (IllegalArgumentException | IOException | NullPointerException e) {
            Log.e(TAG, "Copying asset to USB drive failed " + assetToCopy.getAssetName());
            Log.e(TAG, e.toString());
        }
        return success;
    }

    /**
     * Streams the local file to the drive asset chunk by chunk. An OTG file is first set to the
     * source's length, and it is closed along with the streams. A failure while copying or closing
     * returns false.
     */
    private boolean writeFileToDrive(File inputPhotoFile, PKC_USBAsset outputPhotoAsset) {
        boolean success = false;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(inputPhotoFile);
            outputStream = outputPhotoAsset.getOutputStream();

            if (outputPhotoAsset.getOtgFile() != null) {
                outputPhotoAsset.getOtgFile().setLength(inputPhotoFile.length());
            }

            // The buffer size comes from the target asset, so each write is at most one chunk of
            // the drive.
            byte[] buffer = new byte[outputPhotoAsset.getChunkSize()];
            int read;

            // read returns -1 at end of file; the check against > 0 stops there.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }

            success = true;
        } catch (IllegalArgumentException | IOException | NullPointerException e) {
            Log.e(TAG, "Copying asset to USB drive failed " + outputPhotoAsset.getAssetName());
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                if (outputPhotoAsset != null && outputPhotoAsset.getOtgFile() != null) {
                    outputPhotoAsset.getOtgFile().close();
                }

            } catch (IOException e) {
                // a failed close counts as a failed copy
                success = false;
                Log.e(TAG, "Copying asset to USB drive failed " + outputPhotoAsset.getAssetName());
                Log.e(TAG, e.toString());
            }
        }

        return success;
    }

    /**
     * The PNG is encoded in memory first, so its byte count is known in advance for setLength on
     * an OTG file; then it is written in a single call. The bitmap from getThumbnail() is recycled
     * at the end even when the write failed.
     */
    private boolean writeThumbnailToDrive(PKPhoneAsset phoneAsset, PKC_USBAsset outputThumbnailAsset) {
        boolean success = false;

        OutputStream outputStream = null;

        Bitmap thumbnail = phoneAsset.getThumbnail();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, stream);

        byte[] byteArray = stream.toByteArray();

        try {

            outputStream = outputThumbnailAsset.getOutputStream();

            if (outputThumbnailAsset.getOtgFile() != null) {
                outputThumbnailAsset.getOtgFile().setLength(byteArray.length);
            }

            outputStream.write(byteArray);

            success = true;
        } catch (IllegalArgumentException | IOException | NullPointerException e) {
            Log.e(TAG, "Copying thumbnail to USB drive failed " + outputThumbnailAsset.getAssetThumbnailName());
            Log.e(TAG, e.toString());
        } finally {
            try {

                if (outputStream != null) {
                    outputStream.close();
                }

                if (outputThumbnailAsset != null && outputThumbnailAsset.getOtgFile() != null) {
                    outputThumbnailAsset.getOtgFile().close();
                }

            } catch (IOException e) {
                // a failed close counts as a failed copy
                success = false;
                Log.e(TAG, "Copying thumbnail to USB drive failed " + outputThumbnailAsset.getAssetThumbnailName());
                Log.e(TAG, e.toString());
            }
        }
        thumbnail.recycle();
        return success;
    }

    /**
     * Returns whatever the asset's own delete reports.
     */
    public boolean deleteAssetFromUsbDrive(PKC_USBAsset usbAsset) {
        return (usbAsset.delete());

    }

    /**
     * Empties the pet profile records by deleting the file and creating one with the same name in
     * the same parent. On success the field points to the new asset; a failed delete or a missing
     * parent gives false.
     */
    public boolean clearPetProfiles() {
        Log.e(TAG, "clearPetProfiles");

        boolean success = false;

        String recordsName = petProfileRecords.getAssetName();

        PKC_USBAsset parentDirectory = (PKC_USBAsset) petProfileRecords.getParent();

        success = petProfileRecords.delete();

        if (success && parentDirectory != null) {
            petProfileRecords = parentDirectory.createFile(recordsName);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Copies a drive asset to internalPath in chunks, creating missing parent directories. An
     * existing file is overwritten, because FileOutputStream truncates it.
     */
    public boolean copyAssetToPhone(PKC_USBAsset usbAsset, String internalPath) {
        boolean success = false;

        File outputFile = new File(internalPath);
        // A path with no parent directory throws NullPointerException here, before the try, so the
        // exception reaches the caller.
        outputFile.getParentFile().mkdirs();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            // Returns false when the file already exists, and that result is not checked; the
            // stream below opens the file anyway.
            outputFile.createNewFile();

            inputStream = usbAsset.getInputStream();
            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[usbAsset.getChunkSize()];
            int read;

            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }

            success = true;

        } catch (IllegalArgumentException | IOException | NullPointerException e) {
            Log.e(TAG, "Copying asset to phone failed " + usbAsset.getAssetName());
            Log.e(TAG, e.toString());
        } finally {
            try {

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (IOException e) {
                // a failed close counts as a failed copy
                success = false;
                Log.e(TAG, "Copying asset to phone failed " + usbAsset.getAssetName());
                Log.e(TAG, e.toString());
            }
        }

        return success;
    }

    /**
     * Deletes the whole backups directory and puts an empty "Backups" directory under the root.
     * Returns false if there was no backups directory or the delete failed.
     */
    public boolean resetDrive() {
        boolean success = false;

        if (backupsDirectory != null && backupsDirectory.delete()) {
            backupsDirectory = rootDirectory.createDirectory("Backups");
            success = true;
        }
        return success;
    }

    /**
     * Writes the backup record line built by getAssetStringForBackupRecord, passing true as the
     * second argument.
     */
    protected void writeBackupRecord(PKPhoneAsset photoAsset, String usbPath) {
        backupRecords.writeData(getAssetStringForBackupRecord(photoAsset, usbPath), true);
    }

    protected void writeDriveRecord() {
        // The line written is the device ID reported by PKC_Drive.
        driveRecords.writeData(PKC_Drive.getInstance().getDeviceID(), true);
    }

    protected void writeResetRecord() {
        // For a device named "Pixel 7" this gives "/Backups/Pixel 7/".
        String resetString = "/Backups/" + DeviceName.getDeviceName() + "/";
        resetRecords.writeData(resetString, true);
    }

    /**
     * One line with six tab-separated fields: path, hash, size, created, modified, and created
     * again. An example is "/Backups/a.jpg\th\t1024\tc\tm\tc\n".
     */
    private String getAssetStringForBackupRecord(PKPhoneAsset photoAsset, String usbPath) {

        return usbPath + "\t" +
                photoAsset.getFileHash() + "\t" +
                photoAsset.getFileSize() + "\t" +
                photoAsset.getCreatedDate() + "\t" +
                photoAsset.getModifiedDate() + "\t" +
                photoAsset.getCreatedDate() + "\n";
    }

    public PKC_USBAsset getRootDirectory() {
        return rootDirectory;
    }

    public PKC_USBAsset getBackupsDirectory() {
        return backupsDirectory;
    }

    /**
     * A new task starts only when none is running and setup is still needed. When no setup is
     * needed, the status becomes READING_SUCCEED at once and the finish callback fires; a task
     * that is still running reports for itself.
     */
    public void setupDirectories() {

        // If a task is already running and setup is still needed, the call does nothing.
        if (setupDirectoriesTask == null && needsSetupDirectories) {
            setupDirectoriesTask = new SetupDirectoriesTask();
            setupDirectoriesTask.execute();
        } else if (!needsSetupDirectories) {
            status = PKC_FileSystemStatus.READING_SUCCEED;
            if (pkc_fileSystemInterface != null) {
                pkc_fileSystemInterface.usbDidFinishReading();
            }
        }

    }

    public PKC_USBAsset getPetProfileRecords() {
        return petProfileRecords;
    }

    /**
     * Detection goes from DETECTING to DETECTING_FINISHED or DETECTING_CANCELED; setup goes from
     * READING to READING_SUCCEED or READING_FAILED.
     */
    public enum PKC_FileSystemStatus {
        NOT_STARTED, DETECTING, DETECTING_CANCELED, DETECTING_FINISHED, READING, READING_FAILED, READING_SUCCEED
    }

    /**
     * The tasks call these from their AsyncTask callbacks on the main thread. setupDirectories()
     * calls usbDidFinishReading directly on the caller's thread.
     */
    public interface PKC_FileSystemInterface {
        void didStartDetectingUSBType();

        void didFinishDetectingUSBType();

        void didCancelDetectingUSBType();

        void usbDidStartReading();

        void usbDidFinishReading();

        void usbDidFailReading();
    }

    /**
     * Static, so it touches only the static state and the singleton, never a particular instance.
     */
    private static class CheckUsbTypeTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            status = PKC_FileSystemStatus.DETECTING;
            if (pkc_fileSystemInterface != null) {
                pkc_fileSystemInterface.didStartDetectingUSBType();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // Waits at most 15 seconds (15000 ms) for a mounted drive to appear.
            long startTime = System.currentTimeMillis();
            long finishTime = startTime + 15000;

            File usbDrive = PKC_Drive.getInstance().getUsbDrive();

            // Checks again and again without sleeping, until a drive appears, the time runs out or
            // the task is cancelled.
            while (usbDrive == null && System.currentTimeMillis() < finishTime) {
                if (isCancelled()) {
                    break;
                } else {
                    usbDrive = PKC_Drive.getInstance().getUsbDrive();
                }
            }

            // Preferences change only when a device is connected. If there is still no mounted
            // drive after the wait, it means OTG; if there is one, it means SAF. With no device,
            // the earlier choice stays.
            if (PKC_Drive.getInstance().isDeviceConnected()) {
                if (PKC_Drive.getInstance().getUsbDrive() == null) {
                    Preferences.Companion.setBackupType(BackupType.OTG);
                    Preferences.Companion.setDefaultSupportedBackupType(Constants.DefaultSupportedBackupType.PKOTGDRIVE);
                    Log.e(TAG, "Device supports OTG backup");

                } else {
                    Preferences.Companion.setBackupType(BackupType.SAF);
                    Preferences.Companion.setDefaultSupportedBackupType(Constants.DefaultSupportedBackupType.PKMOUNTEDDRIVE);
                    Log.e(TAG, "Device supports SAF backup");
                }
            }


            // The result is not used; onPostExecute reads the preferences instead.
            return null;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute, so a cancelled run never reaches
            // DETECTING_FINISHED.
            status = PKC_FileSystemStatus.DETECTING_CANCELED;
            if (pkc_fileSystemInterface != null) {
                pkc_fileSystemInterface.didCancelDetectingUSBType();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // A file system chosen before the type was known is dropped when it is not the detected
            // one, so the next getInstance() picks by the new preferences.
            if (_pkFileSystem != null && (_pkFileSystem instanceof PKC_SAF_FileSystem) != (Preferences.Companion.getBackupType() == BackupType.SAF)) {
                _pkFileSystem = null;
            }
            status = PKC_FileSystemStatus.DETECTING_FINISHED;
            if (pkc_fileSystemInterface != null) {
                pkc_fileSystemInterface.didFinishDetectingUSBType();
            }
        }
    }

    /**
     * The task for setting up and gathering information on the PKC_FileSystem
     */
    private class SetupDirectoriesTask extends AsyncTask<String, String, Boolean> {
        /**
         * Inner and non-static, so doInBackground runs the setup of the instance that started it.
         */
        @Override
        protected void onPreExecute() {
            status = PKC_FileSystemStatus.READING;

            if (pkc_fileSystemInterface != null) {
                pkc_fileSystemInterface.usbDidStartReading();
            }

            Log.e(TAG, "Set up common directories task starting");
        }

        @Override
        protected Boolean doInBackground(String... path) {
            Log.e(TAG, "Setting up common directories");

            // Runs on a background thread, while onPreExecute and onPostExecute run on the main
            // thread.
            return setupDirectoriesTask();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Status is set before the listener is called, so the listener already sees the final
            // state.
            status = result ? PKC_FileSystemStatus.READING_SUCCEED : PKC_FileSystemStatus.READING_FAILED;

            if (pkc_fileSystemInterface != null && (result)) {
                Log.e(TAG, "Setting up common directories task succeeded");
                pkc_fileSystemInterface.usbDidFinishReading();
            } else if (pkc_fileSystemInterface != null && !result) {
                Log.e(TAG, "Setting up common directories task failed");
                pkc_fileSystemInterface.usbDidFailReading();
            }
            // Frees the guard so a later setupDirectories() can start again; needsSetupDirectories
            // is not changed here.
            setupDirectoriesTask = null;
        }
    }
}
