package com.seltemex.petphotosaver.infrastructure.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver;

// File system backed by a USB mass storage device attached over OTG.
public class PKC_OTG_FileSystem extends PKC_FileSystem {

    public static final String TAG = "PKC_OTG_FileSystem";
    private FileSystem currentFs;
    private UsbMassStorageDevice usbMassStorageDevice;
    private String volumeName = "";

    /**
     * Marks the drive folders as still needed; setupDirectoriesTask clears this only after every
     * step succeeds.
     */
    public PKC_OTG_FileSystem() {
        needsSetupDirectories = true;
        setupDirectories();
    }

    /**
     * True only when the activity's launch intent carries a UsbDevice extra that already has
     * permission. Any exception counts as no permission.
     */
    public boolean hasDrivePermissions(Activity thisActivity) {

        try {
            UsbManager usbManager = (UsbManager) thisActivity.getSystemService(Context.USB_SERVICE);
            UsbDevice device = thisActivity.getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ((device != null) && (usbManager.hasPermission(device)))
                return true;

        } catch (Exception e) {
        }

        return false;
    }

    public void requestPermissions(Activity thisActivity) {

        Log.e(TAG, "Requesting OTG permission");

        // Without a device from PKC_Drive nothing is requested and the flag is left as it was.
        if (PKC_Drive.getInstance().getDevice() != null) {
            try {

                // Raised before the request is sent and lowered again only if building or sending
                // it throws.
                PetPhotoSaver.isRequestingOTGPermissions = true;

                UsbManager usbManager = (UsbManager) thisActivity.getSystemService(Context.USB_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(PetPhotoSaver.getContext(), 0,
                        new Intent("com.github.mjdev.libaums.USB_PERMISSION"), 0);
                usbManager.requestPermission(PKC_Drive.getInstance().getDevice(), pendingIntent);

            }
            catch(Exception e) {
                PetPhotoSaver.isRequestingOTGPermissions = false;
            }

        }
    }

    /**
     * Setup runs again so the folders can be found now that the drive can be opened.
     */
    public void permissionsGranted() {

        Log.e(TAG, "OTG Permissions granted");

        setupDirectories();
    }


    /**
     * Order matters: init() must run before partitions are read. With no device, the empty array
     * index throws. That, a missing partition, or any other failure returns false and leaves
     * needsSetupDirectories true. Fields assigned before the failure keep their new values.
     */
    protected Boolean setupDirectoriesTask() {

        try {

            // A device set up by an earlier run is let go before the device is opened again.
            if (usbMassStorageDevice != null) {
                usbMassStorageDevice.close();
            }

            // Get the first Mass Storage Device (not sure what happens if there are multiples)
            usbMassStorageDevice = UsbMassStorageDevice.getMassStorageDevices(PetPhotoSaver.getContext())[0];

            // before interacting with a device you need to call init()!
            usbMassStorageDevice.init();

            // Only uses the first partition on the device
            currentFs = usbMassStorageDevice.getPartitions().get(0).getFileSystem();

            volumeName = currentFs.getVolumeLabel();

            rootDirectory = new PKC_USBAsset(currentFs.getRootDirectory());

            // Find or create the backups folder and the app's data folder
            // createDirectory returns the existing folder when the name is already present, so
            // repeated setup reuses folders.
            backupsDirectory = rootDirectory.createDirectory("Backups");

            PKC_USBAsset appDirectory = rootDirectory.createDirectory("Pet Photo Saver");
            PKC_USBAsset dataDirectory = appDirectory.createDirectory("Data");

            // Save a reference to the records on the USB Drive.
            backupRecords = dataDirectory.createFile("PPS.DID");
            driveRecords = dataDirectory.createFile("PPS.DAT");
            resetRecords = dataDirectory.createFile("PPS.RST");
            petProfileRecords = dataDirectory.createFile("PPS_PROFILES.JSON");

            needsSetupDirectories = false;

        }
        catch (Exception e) {
            e.printStackTrace();
            needsSetupDirectories = true;
            return false;
        }

        return true;

    }

    /**
     * Returns 0 both for a full drive and when no file system is set up or the read throws.
     */
    public long getFreeSpace() {

        long result = 0;
        try {

            result = currentFs.getFreeSpace();

        }
        catch (Exception e) {
        }

        return result;
    }

    public long getTotalSpace() {

        // Before setup succeeds there is no file system, so the capacity reads as 0.
        if (currentFs == null)
            return 0;

        return currentFs.getCapacity();
    }

    /**
     * Empty until setup has read the volume label.
     */
    public String getVolumeName() {
        return volumeName;
    }

    public FileSystem getCurrentFs() {
        return currentFs;
    }
}
