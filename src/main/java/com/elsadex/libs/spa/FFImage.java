package com.elsadex.libs.spa;

import java.io.Serializable;
import java.util.UUID;

/**
 * A photo handed to the print service: a local file path or an http URL. Serializable, so it can
 * travel in intents (ImageRequest, the SDK's screen).
 */
public class FFImage implements Serializable
{
    /** MediaStore id of the image, or -1 when it has none (then the thumbnail is decoded from the file). */
    public long id = -1;

    private final String path;
    private final String uniqueIdentifier;
    private String thumbnailUrl;
    private int index;

    public FFImage(String path)
    {
        this.path = path;
        this.thumbnailUrl = path;
        this.uniqueIdentifier = UUID.randomUUID().toString();
    }

    /** The image's local path or URL, as given; null if none was given. */
    public String getPath()
    {
        return path;
    }

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    /** Source of the thumbnail: a local path or an http URL; at first the image's own path. */
    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** Position of the image in the checkout's list. */
    public int getIndex()
    {
        return index;
    }

    void setIndex(int index)
    {
        this.index = index;
    }
}
