package com.seltemex.petphotosaver.infrastructure.drive;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver;
import com.seltemex.petphotosaver.utils.BackupType;
import com.seltemex.petphotosaver.utils.Constants;
import com.seltemex.petphotosaver.utils.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
 * The USB flash drive attached to the phone: the USB mass-storage device (used for the genuine-drive
 * check and OTG access) and, when Android has mounted it, the root of its volume (used for SAF
 * access). One shared instance; reinitialize() after every attach, detach or permission change.
 */
public class PKC_Drive {

    public static final String TAG = "PKC_Drive";

    /**
     * getUsbDrive() is polled in a tight loop while the drive type is detected, so the volume
     * lookup is repeated at most this often. Measured with System.nanoTime(), which keeps running
     * where the Android clock is a test's fake one.
     */
    private static final long VOLUME_REFRESH_NANOS = 250L * 1000 * 1000;

    private static PKC_Drive instance = null;

    private final UsbDevice device;

    private File usbDrive = null;
    private String volumeUuid = null;
    private long volumeCheckedAt = 0;
    private boolean volumeChecked = false;

    private PKC_Drive() {
        device = findMassStorageDevice();
        Log.e(TAG, device != null ? "USB mass storage device found: " + device.getDeviceName()
                : "No USB mass storage device found");
    }

    public static synchronized PKC_Drive getInstance() {
        if (instance == null) {
            instance = new PKC_Drive();
        }
        return instance;
    }

    /**
     * Drops the shared instance, so the next getInstance() scans the USB devices and volumes again.
     */
    public static synchronized void reinitialize() {
        instance = null;
    }

    /**
     * The attached USB mass-storage device, or null when there is none.
     */
    public UsbDevice getDevice() {
        return device;
    }

    public boolean isDeviceConnected() {
        return device != null;
    }

    /**
     * The USB product id of the drive, -1 when none is attached.
     */
    public int getProductId() {
        return device != null ? device.getProductId() : -1;
    }

    /**
     * The USB vendor id of the drive, -1 when none is attached.
     */
    public int getVendorId() {
        return device != null ? device.getVendorId() : -1;
    }

    /**
     * A lower-case id that stays the same for the same drive: "vvvv:pppp:serial" from the USB
     * vendor and product ids and the serial number, with the volume's uuid in place of the serial
     * when the serial can't be read (no USB permission, as with a mounted drive). Without a USB
     * device it is the volume's uuid, or "" when nothing is attached.
     */
    public String getDeviceID() {
        String volumeId = null;
        if (getUsbDrive() != null) {
            volumeId = volumeUuid;
        }

        StringBuilder id = new StringBuilder();
        if (device != null) {
            id.append(String.format(Locale.US, "%04x:%04x", device.getVendorId(), device.getProductId()));
            String serial = getSerialNumber();
            if (serial != null && !serial.trim().isEmpty()) {
                id.append(':').append(serial.trim());
            } else if (volumeId != null && !volumeId.isEmpty()) {
                id.append(':').append(volumeId);
            }
        } else if (volumeId != null) {
            id.append(volumeId);
        }

        return id.toString().toLowerCase(Locale.US);
    }

    /**
     * The root of the drive's mounted volume (e.g. /storage/1234-ABCD), or null when no USB drive
     * is attached or Android has not mounted it (the drive is then reached over OTG only).
     */
    public synchronized File getUsbDrive() {
        if (device == null) {
            return null;
        }

        long now = System.nanoTime();
        if (!volumeChecked || now - volumeCheckedAt >= VOLUME_REFRESH_NANOS) {
            findMountedVolume();
            volumeChecked = true;
            volumeCheckedAt = now;
        }
        return usbDrive;
    }

    /**
     * The path of the mounted volume, "" when there is none.
     */
    public String getMountPath() {
        File drive = getUsbDrive();
        return drive != null ? drive.getAbsolutePath() : "";
    }

    /**
     * How the drive is written, as the stored preferences say: "SAF" (mounted drive, through the
     * Storage Access Framework), "OTG" (raw USB) or "Unknown" before the type has been detected.
     * The same rule PKC_FileSystem.getInstance() uses to pick the file system.
     */
    public String getDeviceBackupType() {
        Constants.DefaultSupportedBackupType defaultType = Preferences.Companion.getDefaultSupportedBackupType();
        if (defaultType == Constants.DefaultSupportedBackupType.PKMOUNTEDDRIVE
                || Preferences.Companion.getBackupType() == BackupType.SAF) {
            return BackupType.SAF.toString();
        }
        if (defaultType == Constants.DefaultSupportedBackupType.PKOTGDRIVE) {
            return BackupType.OTG.toString();
        }
        return "Unknown";
    }

    // Private_______________________________________________________________________________________

    private static UsbDevice findMassStorageDevice() {
        Context context = PetPhotoSaver.getContext();
        if (context == null) {
            return null;
        }

        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                return null;
            }

            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            if (devices == null) {
                return null;
            }

            for (UsbDevice usbDevice : devices.values()) {
                if (isMassStorage(usbDevice)) {
                    return usbDevice;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not list USB devices: " + e);
        }
        return null;
    }

    private static boolean isMassStorage(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reading the serial number needs USB permission for the device on Android 10 and later.
     */
    private String getSerialNumber() {
        if (device == null) {
            return null;
        }
        try {
            Context context = PetPhotoSaver.getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager == null || !usbManager.hasPermission(device)) {
                    return null;
                }
            }
            return device.getSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets usbDrive and volumeUuid from the removable volumes that are mounted. A volume Android
     * describes as a USB drive is preferred; one described as an SD card is never taken for it.
     */
    private void findMountedVolume() {
        usbDrive = null;
        volumeUuid = null;

        Context context = PetPhotoSaver.getContext();
        if (context == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager == null) {
                    return;
                }

                StorageVolume chosen = null;
                File chosenDirectory = null;
                boolean chosenIsUsb = false;

                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    if (!volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                        continue;
                    }

                    File directory = getVolumeDirectory(volume);
                    if (directory == null) {
                        continue;
                    }

                    String description = volume.getDescription(context);
                    String lower = description != null ? description.toLowerCase(Locale.US) : "";
                    boolean isUsb = lower.contains("usb");
                    boolean isSdCard = !isUsb && (lower.contains("sd card") || lower.contains("sdcard"));
                    if (isSdCard) {
                        continue;
                    }

                    if (chosen == null || (isUsb && !chosenIsUsb)) {
                        chosen = volume;
                        chosenDirectory = directory;
                        chosenIsUsb = isUsb;
                    }
                }

                if (chosen != null) {
                    usbDrive = chosenDirectory;
                    volumeUuid = chosen.getUuid();
                }
            } else {
                // Before Android 7 there is no volume list: the app's folders on each external
                // volume show which removable ones are mounted.
                File[] appDirectories = context.getExternalFilesDirs(null);
                for (int i = 1; appDirectories != null && i < appDirectories.length; i++) {
                    File appDirectory = appDirectories[i];
                    if (appDirectory == null
                            || !Environment.isExternalStorageRemovable(appDirectory)
                            || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appDirectory))) {
                        continue;
                    }

                    File root = getVolumeRoot(appDirectory);
                    if (root != null) {
                        usbDrive = root;
                        volumeUuid = root.getName();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the storage volumes: " + e);
            usbDrive = null;
            volumeUuid = null;
        }
    }

    /**
     * Android 11 names the mount point; before it a removable volume is mounted at
     * /storage/UUID.
     */
    private static File getVolumeDirectory(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        String uuid = volume.getUuid();
        return uuid != null ? new File("/storage/" + uuid) : null;
    }

    /**
     * The volume root of an app folder such as /storage/1234-ABCD/Android/data/PACKAGE/files.
     */
    private static File getVolumeRoot(File appDirectory) {
        String path = appDirectory.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        if (index <= 0) {
            return null;
        }
        return new File(path.substring(0, index));
    }
}
