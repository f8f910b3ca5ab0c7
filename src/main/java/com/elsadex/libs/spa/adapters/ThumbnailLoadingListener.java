/*
 * Reacts to image-loader callbacks for one thumbnail shown in a ViewHolder. It sets the holder's
 * image view tag to -1 while a load runs or after it fails, and to the image's index once a load
 * completes. On failure it retries by asking the shared ImageLoader to display the image's
 * thumbnail URL into the same ImageAware, with the same options and size. Each retry uses a new
 * listener whose retry count is one higher, so at most two retries follow the first attempt.
 */
package com.elsadex.libs.spa.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.models.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ThumbnailLoadingListener implements ImageLoadingListener
{
    private final ViewHolder holder;
    private final FFImage image;
    private final ImageAware imageAware;
    private final DisplayImageOptions options;
    private final ImageSize imageSize;

    /**
     * Number of retries already made; the public constructor starts it at 0.
     */
    private final int retryCount;

    public ThumbnailLoadingListener(ViewHolder holder, FFImage image, ImageAware imageAware, DisplayImageOptions options, ImageSize imageSize)
    {
        this(0, holder, image, imageAware, options, imageSize);
    }

    private ThumbnailLoadingListener(int retryCount, ViewHolder holder, FFImage image, ImageAware imageAware, DisplayImageOptions options,
                                     ImageSize imageSize)
    {
        this.retryCount = retryCount;
        this.holder = holder;
        this.image = image;
        this.imageAware = imageAware;
        this.options = options;
        this.imageSize = imageSize;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
        holder.image.setTag(-1);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        // Counts 0 and 1 allow a retry and 2 stops: a first failure at 0 and a second at 1 each
        // start one more load, so a third failure only resets the tag.
        if (retryCount < 2)
        {
            String thumbnailUrl = image.getThumbnailUrl();
            if (thumbnailUrl != null)
            {
                if (!thumbnailUrl.startsWith("http"))
                {
                    thumbnailUrl = String.format("file://%s", thumbnailUrl);
                }

                ImageLoadingListener listener = new ThumbnailLoadingListener(retryCount + 1, holder, image, imageAware, options, imageSize);
                ThumbnailProgressListener progressListener = new ThumbnailProgressListener();
                ImageLoader.getInstance().displayImage(thumbnailUrl, imageAware, options, imageSize, listener, progressListener);
            }
            else
            {
                Log.d("fujifilm.ImageTray", String.format("onLoadingFailed: failed to load thumbnail: %s", failReason.getCause()));
            }
        }

        // Runs on every failure, also right after a retry was started, so the view stays at -1
        // until a later onLoadingComplete.
        holder.image.setTag(-1);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        holder.image.setTag(image.getIndex());
    }

    /**
     * Cancellation leaves the -1 tag set by onLoadingStarted.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
    }
}
