/*
 * Builds a thumbnail string for one image on the calling thread and passes it, with the notify
 * flag, to the listener. An http-prefixed thumbnail URL is passed through as it is. Any other
 * value is treated as a local path: the media store thumbnail for the image id is tried first,
 * then the file is decoded down to about 128x128. The result is sent as a JPEG data URI, or as the
 * bare prefix if both attempts fail.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;

class ThumbnailGeneratorTask implements Runnable
{
    private Context context;
    private FFImage image;
    private SPAThumbnailTaskListener listener;
    private boolean notify;
    
    ThumbnailGeneratorTask(Context context, FFImage image, SPAThumbnailTaskListener listener, boolean notify)
    {
        this.context = context;
        this.image = image;
        this.listener = listener;
        this.notify = notify;
    }
    
    @Override
    public void run()
    {
        Log.d("fujifilm.LocalThumbnail", String.format("Generating thumbnail for image \"%s\"", image.getUniqueIdentifier()));
        
        String path = image.getThumbnailUrl();
        
        if(!path.startsWith("http"))
        {
            // generate some thumbnail
            Bitmap bitmap = SPAHelper.GetThumbnailBitmap(image.id, context);
            if (bitmap == null) {
                // The media store returned nothing, so the file at path is decoded with a
                // power-of-two sample size aimed at 128x128.
                bitmap = SPAHelper.DecodeSampledBitmapFromPath(path, 128, 128);
            }

            // Full-quality encoding; the bitmap is recycled by EncodeToBase64.
            String imageString = bitmap != null ? SPAHelper.EncodeToBase64(bitmap) : "data:image/jpeg;base64,";

            listener.onFinishedCreatingThumbnail(image, imageString, notify);
            
        }else {
            //assume url
            listener.onFinishedCreatingThumbnail(image, path, notify);
        }
    }
}
