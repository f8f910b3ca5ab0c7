package com.elsadex.libs.spa.models;

import android.widget.ImageView;

/**
 * Holds the thumbnail view of one image-tray cell; its tag is the shown image's index, or -1.
 */
public class ViewHolder
{
    public ImageView image;
}
