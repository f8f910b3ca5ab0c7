package com.elsadex.libs.spa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Entry point of the print-ordering SDK: checkout opens the SDK's own screen (SPACheckoutActivity),
 * which shows the print service's page and hands it the chosen photos.
 */
public class FujifilmSPA
{
    /** Print service environment; its URLs come from SPAEnvironmentConfig. */
    public enum SdkEnvironment
    {
        Production
    }

    /** Page of the print service that the SDK's screen opens first. */
    public enum LaunchPage
    {
        Home
    }

    private static FujifilmSPA instance;

    private FujifilmSPA()
    {
    }

    public static synchronized FujifilmSPA getInstance()
    {
        if (instance == null) {
            instance = new FujifilmSPA();
        }
        return instance;
    }

    /**
     * Opens the SDK's screen for the given photos and returns at once. From an Activity the screen
     * is started with startActivityForResult(requestCode); from another context in a new task.
     * Images without a path (a caller's photo that could not be saved) are left out.
     *
     * @param option5 meaning unknown: no caller passes anything but null; not used
     * @param flag6   meaning unknown: no caller passes anything but true; not used
     * @param option8 meaning unknown: no caller passes anything but null; not used
     * @param option10 meaning unknown: no caller passes anything but null; not used
     */
    public void checkout(Context context, int requestCode, String apiKey, SdkEnvironment environment, Object option5,
                         boolean flag6, ArrayList<FFImage> images, Object option8, LaunchPage launchPage, Object option10)
    {
        if (context == null) {
            Log.w("fujifilm.spa.sdk", "checkout: no context, nothing opened");
            return;
        }

        ArrayList<FFImage> checkoutImages = new ArrayList<>();
        for (FFImage image : images) {
            if (image.getPath() == null) {
                Log.w("fujifilm.spa.sdk", "checkout: image without a path left out");
                continue;
            }
            image.setIndex(checkoutImages.size());
            checkoutImages.add(image);
        }

        Intent intent = new Intent(context, SPACheckoutActivity.class);
        intent.putExtra(SPACheckoutActivity.EXTRA_API_KEY, apiKey);
        intent.putExtra(SPACheckoutActivity.EXTRA_ENVIRONMENT, environment);
        intent.putExtra(SPACheckoutActivity.EXTRA_LAUNCH_PAGE, launchPage);
        intent.putExtra(SPACheckoutActivity.EXTRA_IMAGES, checkoutImages);

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
