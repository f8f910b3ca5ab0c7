package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.FFImage;

/**
 * Receives a finished thumbnail: a "data:image/jpeg;base64,..." string for local images, or the
 * http URL as given. Called on the thread that made the thumbnail.
 */
public interface SPAThumbnailTaskListener
{
    void onFinishedCreatingThumbnail(FFImage image, String thumbnail, boolean notify);
}
