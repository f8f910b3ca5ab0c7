/*
 * Sets up the process-wide services when the app starts: analytics, a default font applied to
 * inflated views, push notifications, and two broadcast receivers for USB and media-mount events.
 * USB permission results, attach and detach each reinitialize PKC_Drive and then notify the
 * listeners held in the static slots filled through the setters. State is shared through static
 * flags, a static application context, and mCurrentActivity, which activities keep current through
 * setCurrentActivity. A USB attach sets shouldCheckPermissionsOnMount, and the next
 * ACTION_MEDIA_MOUNTED consumes it once to ask the current BaseActivity to recheck the drive.
 */
package com.seltemex.petphotosaver.supportingFiles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.seltemex.petphotosaver.R;
import com.seltemex.petphotosaver.infrastructure.drive.PKC_Drive;
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem;
import com.seltemex.petphotosaver.utils.Preferences;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class PetPhotoSaver extends MultiDexApplication {

    private static final String TAG = "PKConnectApplication";

    /**
     * Set to true only by the attach branch of usbReceiver and cleared by safMountedReceiver, so
     * each attach arms at most one recheck on mount.
     */
    public static Boolean shouldCheckPermissionsOnMount = false;
    public static  boolean isDrivePermissionGranted = false;
    /**
     * Reset to false as soon as any USB permission result arrives, granted or denied. Nothing in
     * this class sets it back to true.
     */
    public static  boolean isRequestingOTGPermissions = false;

    /**
     * Application context stored in onCreate; it stays null until onCreate has run.
     */
    private static Context context;
    /**
     * Each listener slot holds one listener at a time: a new set call replaces the old one, and
     * while it is null the events are handled with no callback.
     */
    private static USBConnectionInterface usbConnectionInterface;
    private static USBPermissionsInterface usbPermissionsInterface;

    /**
     * Kept only as long as activities update it. The receivers act on it only when it is a
     * BaseActivity, and since instanceof is false for null, a null value skips those steps.
     */
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so getContext is usable by the code that starts below it.
        context = getApplicationContext();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        // Every view inflated after this gets the Nunito-Light font from assets unless its layout
        // sets the fontPath attribute to another font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Nunito-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // Receivers are registered on the application, so they live as long as the process;
        // nothing here unregisters them.
        registerReceiver();

        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications. The device is unsubscribed if the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // The email is sent only when the stored address is non-empty. The stored value must not
        // be null, because length() is called on it.
        if (Preferences.Companion.getUserEmailAddress().length() > 0) {
            OneSignal.setEmail(Preferences.Companion.getUserEmailAddress());
        }
    }

    /**
     * Listener callbacks run inside usbReceiver.onReceive, after PKC_Drive has already been
     * reinitialized.
     */
    public static void setUSBConnectionInterface(USBConnectionInterface interfaceInstance) {
        usbConnectionInterface = interfaceInstance;
    }

    /**
     * After clearing, attach and detach events still reset the drive state but notify nobody.
     */
    public static void clearUSBConnectionInterface() {
        usbConnectionInterface = null;
    }

    public static void setUSBPermissionsInterface(USBPermissionsInterface interfaceInstance) {
        usbPermissionsInterface = interfaceInstance;
    }

    public static void clearUSBPermissionsInterface() {
        usbPermissionsInterface = null;
    }

    /**
     * Returns null if called before onCreate.
     */
    public static Context getContext() {
        return context;
    }


    /**
     * Uses two filters. The mount filter needs the "file" data scheme because media-mount intents
     * carry a data URI, and Android matches an intent that has data only against filters that
     * declare its scheme.
     */
    public void registerReceiver() {
        // The broadcast for the USB permission result must use this exact action string.
        // usbReceiver compares against the same literal.
        IntentFilter filter = new IntentFilter("com.github.mjdev.libaums.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        IntentFilter safFilter = new IntentFilter();
        safFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        safFilter.addDataScheme("file");

        registerReceiver(usbReceiver, filter);
        registerReceiver(safMountedReceiver, safFilter);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.github.mjdev.libaums.USB_PERMISSION".equals(action)) {
                // Cleared before the result is checked, so a later permission request can start
                // whatever the outcome.
                isRequestingOTGPermissions = false;
                Log.e(TAG, "Requesting device permission");
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.e(TAG, "USB Permission was granted");
                    // The drive is reinitialized on both grant and denial, before the listener is
                    // told, so listeners see the new drive state.
                    PKC_Drive.reinitialize();
                    if (usbPermissionsInterface != null) {
                        usbPermissionsInterface.usbPermissionWasGranted();
                    }
                } else {
                    Log.e(TAG, "USB Permission was denied");
                    PKC_Drive.reinitialize();
                    if (usbPermissionsInterface != null) {
                        usbPermissionsInterface.usbPermissionWasDenied();
                    }
                    // Only on denial is the current activity asked to recheck drive availability
                    // and permissions.
                    if (mCurrentActivity instanceof BaseActivity) {
                        ((BaseActivity) mCurrentActivity).checkDriveAvailabilityAndPermissions();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.e(TAG, "USB Device was attached");
                shouldCheckPermissionsOnMount = true;
                // The drive is reset on attach while the mount check stays pending until the media
                // is actually mounted.
                PKC_Drive.reinitialize();
                if (usbConnectionInterface != null) {
                    usbConnectionInterface.usbWasConnected();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.e(TAG, "USB Device was detached");
                // Order is file system reset first, then drive reinitialize, then the listener
                // callback.
                PKC_FileSystem.reset();
                PKC_Drive.reinitialize();
                if (usbConnectionInterface != null) {
                    usbConnectionInterface.usbWasDisconnected();
                }
            }
        }
    };

    /**
     * Re-checks drive availability and permissions when media gets mounted
     * after a USB device was attached.
     */
    private final BroadcastReceiver safMountedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case. A null action gives false, so the intent is
            // ignored.
            if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(intent.getAction())) {
                Log.e(TAG, "media mounted");

                if (shouldCheckPermissionsOnMount) {
                    Log.e(TAG, "check permission on drive mounted");
                    // The flag is cleared before the activity and sign-in test. If that test
                    // fails, this attach's recheck is dropped and does not wait for a later mount.
                    shouldCheckPermissionsOnMount = false;

                    // The recheck runs only when the current activity is a BaseActivity and the
                    // user is signed in.
                    if (mCurrentActivity instanceof BaseActivity && Preferences.Companion.isUserSignedIn()) {
                        ((BaseActivity) mCurrentActivity).checkDriveAvailabilityAndPermissions();
                    }
                }
            }
        }
    };

    public void setCurrentActivity(Activity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return this.mCurrentActivity;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Set through setUSBConnectionInterface; usbReceiver calls it after attach and detach.
     */
    public interface USBConnectionInterface {
        void usbWasConnected();
        void usbWasDisconnected();
    }

    /**
     * Set through setUSBPermissionsInterface; usbReceiver calls it once per USB permission result.
     */
    public interface USBPermissionsInterface {
        void usbPermissionWasGranted();
        void usbPermissionWasDenied();
    }

}
