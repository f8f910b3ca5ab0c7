/*
 * Ignores every progress update; it only fills the progress-listener argument when
 * ThumbnailLoadingListener retries a load.
 */
package com.elsadex.libs.spa.adapters;

import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

class ThumbnailProgressListener implements ImageLoadingProgressListener
{
    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total)
    {
    }
}
