/*
 * Static helpers for image handling and device checks: encoding bitmaps as JPEG data-URI strings,
 * fetching media store thumbnails or decoding down-sampled bitmaps, and detecting image type and
 * MIME. Others read or reset Exif orientation, format byte counts, and check connectivity and
 * location settings. The methods share no state. EncodeToBase64 recycles its input, so a bitmap
 * must not be used after it is encoded.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Provides commonly used functions for use in SPA SDK
 */

public class SPAHelper
{
    /**
     * Encodes at full quality (100).
     */
    public static String EncodeToBase64(Bitmap image) {
        return SPAHelper.EncodeToBase64(image, 100);
    }
    
    /** Encodes specified bitmap into Base64 */
    public static String EncodeToBase64(Bitmap image, int quality) {

        Log.d("fujifilm.spa.sdk", "EncodeToBase64");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses into memory first so that an empty result can be detected before the string
        // is built.
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] b = baos.toByteArray();
        // If JPEG produced no bytes, PNG is tried on the same stream; PNG is lossless and ignores
        // quality.
        if(b.length == 0)
        {
            image.compress(Bitmap.CompressFormat.PNG, quality, baos);
            b = baos.toByteArray();
        }
        // The input bitmap is recycled here, so callers must not draw or reuse it after encoding.
        if(image != null)
            image.recycle();
        // NO_WRAP keeps the Base64 text on one line; every 3 input bytes become 4 characters.
        return "data:image/jpeg;base64," + Base64.encodeToString(b, Base64.NO_WRAP);
    }
    
    /** Gets thumbnail of specified image */
    public static Bitmap GetThumbnailBitmap(long imageId, Context context)
    {
        Log.d("fujifilm.spa.sdk", "GetThumbnailBitmap");
        int screenDensity = GetScreenDensity(context);

        // Screens above medium density (160 dpi) get the larger MINI_KIND thumbnail; medium and
        // below get MICRO_KIND.
        int thumbnailKind = screenDensity > DisplayMetrics.DENSITY_MEDIUM ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
        
        // Returns null when the media store has no thumbnail for the id or cannot load it;
        // ThumbnailGeneratorTask then falls back to decoding the file.
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, thumbnailKind, null);
    }
    
    /** Returns true if specified file is recognized as image file */
    public static Boolean IsImageFile(String filePath)
    {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode reads the header without allocating pixels; on failure
        // BitmapFactory sets outWidth and outHeight to -1.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        
        // True when either dimension was decoded.
        boolean inRange = bmOptions.outWidth != -1 || bmOptions.outHeight != -1;
        
        Log.d("fujifilm.spa.sdk", String.format("IsImageFile: %s\t %d x %d\tmimeType: %s", inRange, bmOptions.outWidth, bmOptions.outHeight, bmOptions.outMimeType));
        return inRange;
    }
    
    public static String GetMimeTypeFromUri(Uri uri)
    {
        // The extension comes from the URI text; getFileExtensionFromUrl returns an empty string
        // when there is none, and the lookup then returns null, as it does for any unknown
        // extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
    
    /** Gets MimeType for specified file */
    public static String GetMimeTypeForFile(String filePath)
    {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        
        // MIME type from the decoded header, e.g. image/jpeg, or null when the file cannot be
        // decoded.
        return bmOptions.outMimeType;
    }
    
    /** Calculates size of bitmap based on image size */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;
        
        // Images no larger than requested, and files whose bounds decode failed (-1), keep a
        // sample size of 1.
        if(imageHeight > reqHeight || imageWidth > reqWidth)
        {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Doubles while both halved dimensions stay above the request, so the result is a
            // power of two. Example: 4000x3000 at 128x128 steps through 2, 4, 8 and 16, then stops
            // when 2000/16 = 125 is not above 128; decoding gives about 250x187.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
    
        Log.d("fujifilm.spa.sdk", "CalculateInSampleSize:" +inSampleSize);
        return inSampleSize;
    }
    
    /** Formats long value to file size */
    public static String FormatToReadableFileSize(long size)
    {
        // Zero or negative sizes return "0" with no unit, which also keeps log10 away from 0.
        if(size <= 0)
        {
            return "0";
        }

        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is the whole number of powers of 1024 in size: for 1536,
        // log10(1536)/log10(1024) ≈ 1.06, which gives 1.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // One optional decimal with grouping: 1536 becomes "1.5 kB" and 1023 stays "1,023 B";
        // separators follow the default locale.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /** Decodes bitmap from local resources and scales it down to a more manageable size */
    public static Bitmap DecodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight)
    {
        Log.d("fujifilm.spa.sdk", "DecodeSampledBitmapFromPath");
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass fills only outWidth and outHeight, so the sample size is chosen before
        // any pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory but dropping
        // alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Returns null if the file cannot be decoded.
        return  BitmapFactory.decodeFile(path, options);
    }
    
    /** Reads Exif orientation of specified file and returns it in degrees */
    public static int GetExifOrientationInDegrees(String filePath)
    {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag defaults to ORIENTATION_NORMAL, which gives 0 degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        
        return ConvertExifOrientationToDegrees(orientation);
    
        } catch (IOException e) {
            // An unreadable file is treated as unrotated.
            return 0;
        }
    }
    
    /** Returns a temp copy of the file with Exif Orientation reset to normal, or the original file if that fails */
    public static File FileByResettingExifOrientation(File file, Context context)
    {
        try {
            //Copy to new file
            File outFile = new File(context.getFilesDir(), file.getName() + "_temp.jpg");
            copyFile(file, outFile);
    
            ExifInterface newExif = new ExifInterface(outFile.getPath());
            // Only the orientation tag changes; the pixel data stays as stored.
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            newExif.saveAttributes();
            
            return outFile;
        } catch (IOException e) {
            // Any error while copying or writing Exif falls back to the untouched original.
            return file;
        }
    }
    
    /** Copies file to specified target */
    private static void copyFile(File source, File target) throws IOException {
        // Both streams close even on error; an existing target is truncated.
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = input.read(buf)) > 0) {
                output.write(buf, 0, length);
            }
        }
    }
    
    /** Converts Exif orientation numeric value into degrees */
    public static int ConvertExifOrientationToDegrees(int orientation)
    {
        // Any other value, including the mirrored and transposed orientations, yields 0.
        int rotate = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ) {
            rotate = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotate = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotate = 270;
        }
        return rotate;
    }
    
    /** Checks if device is connected to the Internet */
    public static boolean IsConnectedToInternet(Context context) {
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, and the method then reports false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    
    /** Checks if Location Services are enabled */
    public static boolean IsLocationEnabled(Context context){
        int locationMode = 0;
        String locationProviders;
    
        // From KitKat on, the unified LOCATION_MODE setting is read.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so location is reported as off.
                e.printStackTrace();
            }
        
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        
        }else{
            // Before KitKat the allowed providers form a comma-separated list; null or empty means
            // off.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    
    /** Gets screen density */
    public static int GetScreenDensity(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Dots per inch, e.g. 160 for medium density or 480 for extra-extra-high density.
        return metrics.densityDpi;
    }
}
