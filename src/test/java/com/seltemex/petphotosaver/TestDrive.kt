package com.seltemex.petphotosaver

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ProviderInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.widget.Button
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.CustomAlertDialog
import com.seltemex.stubs.DriveDocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/**
 * Plugs a USB drive into the phone that Robolectric runs, as the host does. The drive is a folder of
 * this machine, named like a volume uuid (e.g. `tmp.newFolder("1A2B-3C4D")`); it is mounted as a
 * removable volume (StorageManager) and served through the stand-in of the host's documents
 * provider (stubs: DriveDocumentsProvider, authority com.android.externalstorage.documents).
 *  - plugIn(folder, genuineUnlocked = true): attach the USB device (ids that are not genuine), send
 *    USB_DEVICE_ATTACHED, mount the volume, send MEDIA_MOUNTED. genuineUnlocked sets the
 *    "isAllUsbUnlocked" preference, which lets a test past the genuine-drive check. The drive's
 *    size and free space (StatFs) are those of the folder's own file system.
 *  - unplug(): unmount, detach, send USB_DEVICE_DETACHED.
 *  - treeUri(path = ""): the SAF tree of the drive's root (or of a folder in it) as the picker returns it.
 *  - grantAccess(activity): answers the app's three access dialogs and the folder pick with the root,
 *    then waits until the app has set up its folders on the drive (PetPhotoSaver.isDrivePermissionGranted).
 *  - answerAccessDialogs(): taps through the three access dialogs only.
 *  - pickFolder(activity, tree): answers the pending folder pick (ACTION_OPEN_DOCUMENT_TREE, request 42);
 *    tree null = the user backs out.
 *  - waitFor { condition }: runs the main looper until the condition holds (AsyncTasks and the
 *    loader run on real background threads); idle() runs what the main looper holds now.
 *  - reset(): in @After: unplugs and clears the drive state that the app keeps in static fields.
 */
object TestDrive {

    /** A vendor and product id that no genuine drive has (Constants.VALID_VID / VALID_PID). */
    const val VENDOR_ID = 0x1234
    const val PRODUCT_ID = 0x5678

    var folder: File? = null
        private set
    private var device: UsbDevice? = null

    private val app get() = RuntimeEnvironment.getApplication()

    fun plugIn(folder: File, genuineUnlocked: Boolean = true): File {
        folder.mkdirs()
        this.folder = folder
        app.getSharedPreferences("PetPhotoSaver", 0).edit().putBoolean("isAllUsbUnlocked", genuineUnlocked).commit()
        if (ShadowContentResolver.getProvider(treeUri()) == null) {
            Robolectric.buildContentProvider(DriveDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = DriveDocumentsProvider.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"
                writePermission = "android.permission.MANAGE_DOCUMENTS"
            })
        }

        val storage = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(storage)) }
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "PPS-TEST-0001"
        }
        val usb = UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Test", "USB drive",
            "1.00", arrayOf(configuration), "PPS-TEST-0001", false, false, false, false, false).build(serial)
        // The host hands each caller its own copy; this one object is shared by the app's threads, so its
        // interface list, built on first use, is built here and not half-built by one thread as another reads it.
        usb.interfaceCount
        device = usb
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, false)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        idle()

        val volume = StorageVolumeBuilder("public:8,1", folder, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setFsUuid(folder.name).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        // The host's statfs of the drive, as the app asks it through the drive's document Uri.
        ShadowStatFs.registerStats(treeUri().toString(), (folder.totalSpace / 4096).toInt(), (folder.freeSpace / 4096).toInt(),
            (folder.usableSpace / 4096).toInt())
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)))
        idle()
        return folder
    }

    fun unplug() {
        val usb = device ?: return
        val mounted = folder!!
        shadowOf(app.getSystemService(StorageManager::class.java)).resetStorageVolumeList()
        ShadowStatFs.unregisterStats(treeUri().toString())
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mounted)))
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(usb)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        device = null
        idle()
    }

    fun treeUri(path: String = ""): Uri =
        DocumentsContract.buildTreeDocumentUri(DriveDocumentsProvider.AUTHORITY, folder!!.name + ":" + path)

    fun grantAccess(activity: Activity) {
        answerAccessDialogs()
        pickFolder(activity, treeUri())
        waitFor { PetPhotoSaver.isDrivePermissionGranted }
    }

    /** Taps OK, Next, Next on the app's three access dialogs; the app then opens the folder pick. */
    fun answerAccessDialogs() {
        waitFor { ShadowDialog.getLatestDialog() is CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_custom_alert_positive).performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A null tree answers as a user who backs out of the picker (RESULT_CANCELED). */
    fun pickFolder(activity: Activity, tree: Uri?) {
        val shadow = shadowOf(activity)
        var request = shadow.nextStartedActivityForResult
        while (request != null && request.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) {
            request = shadow.nextStartedActivityForResult
        }
        check(request != null && request.requestCode == 42) { "The app has not asked for a folder" }
        val result = Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadow.receiveResult(request.intent, if (tree != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        idle()
    }

    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }

    fun reset() {
        unplug()
        folder = null
        PKC_FileSystem.reset()
        PKC_FileSystem.status = PKC_FileSystem.PKC_FileSystemStatus.NOT_STARTED
        PKC_FileSystem.setDetectingUSBTypeInterface(null)
        PKC_Drive.reinitialize()
        ViewFilesLoader.instance.status = ViewFilesLoader.ViewerSearcherStatus.NotStarted
        ViewerData.instance.reset()
        PetPhotoSaver.isDrivePermissionGranted = false
        PetPhotoSaver.isRequestingOTGPermissions = false
        PetPhotoSaver.shouldCheckPermissionsOnMount = false
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
