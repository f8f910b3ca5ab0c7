/*
 * Stand-in for uCrop's com.yalantis.ucrop.UCropActivity (uCrop 2.2.x; the served uCrop 2.2.0 is
 * built on the old android.support library). It crops for real but without the interactive
 * screen: on a background thread it decodes the source image (honouring its EXIF orientation),
 * takes the centred region with the requested aspect ratio (the whole image when no ratio was
 * given), scales it down to fit the max result size (never up), writes it as a JPEG (quality 90)
 * to the destination Uri and finishes with RESULT_OK and the destination in the result intent
 * (UCrop.EXTRA_OUTPUT_URI, read by UCrop.getOutput). On failure it finishes with
 * UCrop.RESULT_ERROR and the Throwable in UCrop.EXTRA_ERROR. The result is posted to the main
 * looper, so under Robolectric a test idles the main looper until the activity is finishing.
 * Needs <activity android:name="com.yalantis.ucrop.UCropActivity"/> in the app's manifest.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Crops an image as soon as the activity is created, with no screen or user input, unlike uCrop's
 * UCropActivity, where the user moves, zooms and rotates the image inside the crop frame and
 * confirms the crop. onCreate reads the Uris, ratio and max size from the extras UCrop put in the
 * intent, runs crop on one shared daemon thread and posts the outcome back to the main looper,
 * where finishWithResult or finishWithError sets the result and finishes.
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";
    private static final int JPEG_QUALITY = 90;

    private static final ExecutorService CROP_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ucrop-crop");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        final Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        final float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        final float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        final int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        final int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);

        if (input == null || output == null) {
            finishWithError(new NullPointerException("Both input and output Uri must be specified"));
            return;
        }

        final Context appContext = getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        CROP_EXECUTOR.execute(() -> {
            try {
                crop(appContext, input, output, ratioX, ratioY, maxWidth, maxHeight);
                mainHandler.post(() -> finishWithResult(output));
            } catch (Throwable t) {
                Log.e(TAG, "Crop of " + input + " failed", t);
                mainHandler.post(() -> finishWithError(t));
            }
        });
    }

    private void finishWithResult(Uri output) {
        // The result intent holds only the output Uri; uCrop's also carries the crop's aspect
        // ratio, the result's width and height and its offsets.
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        finish();
    }

    private void finishWithError(Throwable error) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        finish();
    }

    /** Crops input into output as described at the top of this file. */
    static void crop(Context context, Uri input, Uri output, float ratioX, float ratioY,
                     int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(context, input)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode image " + input);
        }

        int orientation = readOrientation(context, input);
        boolean swapsSides = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        int uprightWidth = swapsSides ? bounds.outHeight : bounds.outWidth;
        int uprightHeight = swapsSides ? bounds.outWidth : bounds.outHeight;

        // Decode at the smallest power-of-two reduction that still covers the max result size.
        int[] fullCrop = cropSize(uprightWidth, uprightHeight, ratioX, ratioY);
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (fullCrop[0] / (sampleSize * 2) >= maxWidth && fullCrop[1] / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap decoded;
        try (InputStream in = openInput(context, input)) {
            decoded = BitmapFactory.decodeStream(in, null, decodeOptions);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode image " + input);
        }

        Bitmap upright = applyOrientation(decoded, orientation);

        int[] crop = cropSize(upright.getWidth(), upright.getHeight(), ratioX, ratioY);
        int left = (upright.getWidth() - crop[0]) / 2;
        int top = (upright.getHeight() - crop[1]) / 2;
        Bitmap cropped = Bitmap.createBitmap(upright, left, top, crop[0], crop[1]);

        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min(maxWidth / (float) crop[0], maxHeight / (float) crop[1]));
        }
        Bitmap result = cropped;
        if (scale < 1f) {
            int width = Math.max(1, Math.min(maxWidth, Math.round(crop[0] * scale)));
            int height = Math.max(1, Math.min(maxHeight, Math.round(crop[1] * scale)));
            result = Bitmap.createScaledBitmap(cropped, width, height, true);
        }

        try (OutputStream out = openOutput(context, output)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write the cropped image to " + output);
            }
        }

        if (result != cropped) result.recycle();
        if (cropped != upright) cropped.recycle();
        if (upright != decoded) upright.recycle();
        decoded.recycle();
    }

    /** Width and height of the largest centred region of a width x height image with ratio x:y. */
    static int[] cropSize(int width, int height, float ratioX, float ratioY) {
        if (ratioX <= 0f || ratioY <= 0f) {
            return new int[]{width, height};
        }
        float targetRatio = ratioX / ratioY;
        int cropWidth;
        int cropHeight;
        if (width / (float) height > targetRatio) {
            cropHeight = height;
            cropWidth = Math.round(height * targetRatio);
        } else {
            cropWidth = width;
            cropHeight = Math.round(width / targetRatio);
        }
        return new int[]{Math.max(1, Math.min(width, cropWidth)), Math.max(1, Math.min(height, cropHeight))};
    }

    private static int readOrientation(Context context, Uri input) {
        try (InputStream in = openInput(context, input)) {
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            // No readable EXIF data: the image is taken as it is stored.
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @NonNull
    private static InputStream openInput(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(new File(uri.getPath()));
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    @NonNull
    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException("Cannot open " + uri + " for writing");
        }
        return out;
    }
}
