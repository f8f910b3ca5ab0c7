package com.elsadex.libs.spa.models;

import com.elsadex.libs.spa.FFImage;

import java.io.Serializable;

/**
 * A thumbnail request sent to the host app as the extra "EXTRA_IMAGE_REQUEST" and returned with
 * its answer.
 */
public class ImageRequest implements Serializable
{
    private final FFImage image;
    private final int requestType;
    private final Serializable metadata;

    public ImageRequest(FFImage image, int requestType, Serializable metadata)
    {
        this.image = image;
        this.requestType = requestType;
        this.metadata = metadata;
    }

    public FFImage getImage()
    {
        return image;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public Serializable getMetadata()
    {
        return metadata;
    }
}
