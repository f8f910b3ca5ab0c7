package com.seltemex.petphotosaver.infrastructure;

import android.content.Context;
import android.widget.ImageView;

import com.seltemex.petphotosaver.R;
import com.seltemex.petphotosaver.utils.GlideApp;

import java.util.ArrayList;
import java.util.Date;

/*
 * A photo, video or folder the app shows or copies: either on the USB drive (PKC_USBAsset) or on
 * the phone (PKPhoneAsset). Equality is identity; the viewer lists hold the cached objects.
 */
public abstract class PKAsset {

    public enum PKAssetType {
        kAssetDirectory,
        kAssetPicture,
        kAssetVideo,
        kAssetUnknown
    }

    /**
     * Where the asset is stored: on the flash drive or in the phone's own storage.
     */
    public enum PKMediaType {
        kMediaFlash,
        kMediaPhone
    }

    private boolean selected = false;
    private PKAsset parent = null;
    private String thumbnailUrl = null;

    public abstract String getAssetName();

    public abstract PKAssetType getAssetType();

    public abstract String getFilePath();

    public abstract long getFileSize();

    public abstract Date getModifiedDate();

    public abstract Date getCreatedDate();

    public abstract PKMediaType getMediaType();

    /**
     * What the image loaders and the video player open: a file path, a content Uri or a URL.
     */
    public abstract String getUrl();

    public boolean isDirectory() {
        return getAssetType() == PKAssetType.kAssetDirectory;
    }

    /**
     * The children of a directory; null for a file.
     */
    public ArrayList<PKAsset> listFiles() {
        return null;
    }

    public PKAsset getParent() {
        return parent;
    }

    public void setParent(PKAsset newParent) {
        parent = newParent;
    }

    /**
     * The name of the folder holding the asset, or null when it has no known parent.
     */
    public String getAlbumName() {
        PKAsset p = getParent();
        return p != null ? p.getAssetName() : null;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

    /**
     * Falls back to the asset's own url until a thumbnail url is set.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl != null ? thumbnailUrl : getUrl();
    }

    public void setThumbnailUrl(String url) {
        thumbnailUrl = url;
    }

    /**
     * The thumbnail sits beside the asset under the same name with a leading dot, e.g. ".dog.jpg".
     */
    public String getAssetThumbnailName() {
        return "." + getAssetName();
    }

    /**
     * Shows a still of the asset (a frame for a video) in the view. Glide decodes local videos
     * and pictures from the url.
     */
    public void loadVideoThumbnail(ImageView targetImageView, Context context) {
        if (targetImageView == null || context == null)
            return;

        GlideApp.with(context)
                .asBitmap()
                .load(getUrl())
                .placeholder(R.drawable.loading_animation)
                .error(R.drawable.green_exclamation_alert)
                .into(targetImageView);
    }

    /**
     * Nothing to stop here: Glide ties its loads to the view and the screen's lifecycle.
     */
    public void cancelVideoThumbnail() {
    }
}
