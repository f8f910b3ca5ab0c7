package com.seltemex.petphotosaver.infrastructure;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.seltemex.petphotosaver.main.backup.tensorFlowLite.TFResult;
import com.seltemex.petphotosaver.utils.BitmapTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;

/*
 * A photo or video in the phone's storage, found by the backup search and copied to the drive.
 */
public class PKPhoneAsset extends PKAsset {

    public static final String TAG = "PKPhoneAsset";

    /**
     * Thumbnails are square, this many pixels a side: the size the classifier reads and the size
     * written beside each backup on the drive.
     */
    private static final int THUMBNAIL_SIZE = 224;

    private final File file;
    private final PKAssetType assetType;
    private final String albumName;

    private long duration = 0;
    private TFResult tfResult = null;
    private boolean assetBackedUp = false;
    private String fileHash = null;

    public PKPhoneAsset(File file, PKAssetType assetType, String albumName) {
        this.file = file;
        this.assetType = assetType;
        this.albumName = albumName;
    }

    public String getAssetName() {
        return file.getName();
    }

    public PKAssetType getAssetType() {
        return assetType;
    }

    public boolean isDirectory() {
        return false;
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public long getFileSize() {
        return file.length();
    }

    public Date getModifiedDate() {
        return new Date(file.lastModified());
    }

    /**
     * The file system keeps no creation time, so the modified date stands in for it.
     */
    public Date getCreatedDate() {
        return new Date(file.lastModified());
    }

    public String getAlbumName() {
        return albumName;
    }

    public PKMediaType getMediaType() {
        return PKMediaType.kMediaPhone;
    }

    public String getUrl() {
        return getFilePath();
    }

    /**
     * Length of a video in milliseconds, as the media store reports it; 0 for photos.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The classifier's pet result for this asset, or null when none was stored.
     */
    public TFResult getTfResult() {
        return tfResult;
    }

    public void setTfResult(TFResult tfResult) {
        this.tfResult = tfResult;
    }

    public boolean isAssetBackedUp() {
        return assetBackedUp;
    }

    public void setAssetBackedUp(boolean assetBackedUp) {
        this.assetBackedUp = assetBackedUp;
    }

    /**
     * MD5 of the file's bytes in lower-case hex, worked out once; "" when the file can't be read.
     */
    public String getFileHash() {
        if (fileHash == null) {
            InputStream in = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                fileHash = hex.toString();
            } catch (Exception e) {
                Log.e(TAG, "Could not hash " + getFilePath() + ": " + e);
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return fileHash;
    }

    /**
     * A new bitmap of THUMBNAIL_SIZE x THUMBNAIL_SIZE on every call, centre-cropped from the photo
     * or from a frame of the video; the caller owns it and recycles it. Never null: when nothing
     * can be decoded the result is a plain black square.
     */
    public Bitmap getThumbnail() {
        Bitmap source = null;

        if (assetType == PKAssetType.kAssetVideo) {
            source = getVideoFrame();
        } else {
            try {
                source = BitmapTools.INSTANCE.decodeSampledBitmapFromFile(file, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Could not decode " + getFilePath() + ": " + e);
            }
        }

        if (source != null) {
            try {
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (thumbnail != null)
                    return thumbnail;
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Could not scale the thumbnail of " + getFilePath() + ": " + e);
            }
        }

        Bitmap plain = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.BLACK);
        return plain;
    }

    /**
     * A representative frame of the video, or null when the file has none that can be read.
     */
    private Bitmap getVideoFrame() {
        Bitmap frame = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getFilePath());
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
            Log.e(TAG, "Could not read a frame of " + getFilePath() + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        if (frame == null) {
            try {
                frame = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                Log.e(TAG, "Could not make a video thumbnail of " + getFilePath() + ": " + e);
            }
        }

        return frame;
    }
}
