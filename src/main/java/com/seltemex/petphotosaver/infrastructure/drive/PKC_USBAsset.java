/*
 * Wraps one file or folder on a USB drive behind the PKAsset interface, reaching it either through
 * a libaums UsbFile (OTG) or through a Storage Access Framework document Uri; in most methods a
 * non-null safUri selects the SAF path. A folder's children are loaded lazily into a map keyed by
 * lowercase name, and createFile and createDirectory return an existing child of the same name
 * before creating one, which lets repeated setup reuse folders. Children learn their parent as
 * they are added, and delete removes the entry from the parent's map. OTG streams and chunk size
 * assume the current PKC_FileSystem instance is a PKC_OTG_FileSystem.
 */
package com.seltemex.petphotosaver.infrastructure.drive;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.ImageView;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.seltemex.petphotosaver.R;
import com.seltemex.petphotosaver.infrastructure.AssetCacheManager;
import com.seltemex.petphotosaver.infrastructure.PKAsset;
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver;
import com.seltemex.petphotosaver.utils.GlideApp;
import com.seltemex.petphotosaver.utils.Tools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

/*
 * An asset on a USB drive, accessed either through an OTG UsbFile or through a SAF document Uri.
 */
public class PKC_USBAsset extends PKAsset {

    public static final String TAG = "PKC_USBAsset";

    /**
     * Also the child's key, lowercased, in the parent's fileList.
     */
    private String assetName;
    private boolean isDirectory;
    /**
     * Filled in on the first getAssetType call and reused afterwards.
     */
    private PKAssetType assetType = null;
    private long fileSize;
    /**
     * Treated as epoch milliseconds by the Date getters; 0 when the OTG file can't report it.
     */
    private long lastModified;
    /**
     * For SAF assets this is the Uri string, so getUrl and getThumbnailUrl hand out the content
     * Uri itself.
     */
    private String filePath;
    /**
     * Null until the children are loaded or a child is added; keys are lowercase names, so lookups
     * ignore case.
     */
    private HashMap<String, PKC_USBAsset> fileList;
    private String thumbnailUrl = null;

    /**
     * Only read for files; a directory's selection is derived from its children.
     */
    boolean selected = false;

    /**
     * Set by addAssetToFileList; for OTG assets getParent can also build it from the UsbFile.
     */
    private PKAsset parent = null;

    /**
     * Holds the most recently started loader so cancelVideoThumbnail can stop it.
     */
    private UsbThumbnailLoader usbThumbnailLoader = null;

    // The OTG file goes here.
    private UsbFile otgFile;

    // Only used when this is Android Lollipop or later.
    private Uri safUri;          // from SAF
    /**
     * Null for a SAF tree root, in which case loadPKAssetFileList falls back to the tree's own
     * document id.
     */
    private String documentId;

    /**
     * SAF constructor; filePath keeps the Uri string and documentId is what child listing is built
     * from.
     */
    public PKC_USBAsset(Uri uri, String name, Boolean isDir, long size, long lastMod, String docId) {
        this.safUri = Uri.parse(uri.toString());
        this.assetName = name;
        this.isDirectory = isDir;
        this.filePath = uri.toString();
        this.fileSize = size;
        this.lastModified = lastMod;
        this.documentId = docId;
    }

    /**
     * OTG constructor; directories always report size 0, and a failing lastModified leaves the
     * date at the epoch.
     */
    public PKC_USBAsset(UsbFile file) {

        otgFile = file;
        assetName = file.getName();
        isDirectory = file.isDirectory();
        filePath = Tools.INSTANCE.getFilepathForUsbFile(file);

        fileSize = isDirectory ? 0 : file.getLength();
        try {
            lastModified = file.lastModified();
        } catch (Exception e) {
            lastModified = 0;
        }
    }

    public String getAssetName() {
        return assetName;
    }

    /**
     * Directory is checked first, then the name's extension through Tools, so a folder named like
     * a photo still counts as a directory.
     */
    public PKAssetType getAssetType() {

        if (assetType == null) {

            if (isDirectory)
                assetType = PKAssetType.kAssetDirectory;
            else if (Tools.INSTANCE.isPhotoFile(assetName))
                assetType = PKAssetType.kAssetPicture;
            else if (Tools.INSTANCE.isVideoFile(assetName))
                assetType = PKAssetType.kAssetVideo;
            else
                assetType = PKAssetType.kAssetUnknown;

        }

        return assetType;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Returns null for files. The order follows the HashMap and is not sorted; a fresh list is
     * built on each call.
     */
    public ArrayList<PKAsset> listFiles() {

        if (!isDirectory())
            return null;

        // The empty map is installed before loading, so a load that fails or finds nothing leaves
        // a non-null list and is not retried by later calls.
        if (getFileList() == null) {
            fileList = new HashMap<>();
            loadPKAssetFileList();
        }

        ArrayList<PKAsset> result = new ArrayList<>();

        result.addAll(fileList.values());

        return result;
    }

    /**
     * Directories report the current time rather than a stored date.
     */
    public Date getModifiedDate() {
        return isDirectory() ? new Date(System.currentTimeMillis()) : new Date(lastModified);
    }

    public Date getCreatedDate() {
        // The creation date isn't available, so the modified date stands in for it.
        return isDirectory() ? new Date(System.currentTimeMillis()) : new Date(lastModified);
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Throws NullPointerException when no parent can be found, for example for a root folder.
     */
    public String getAlbumName() throws NullPointerException {
        return getParent().getAssetName();
    }

    public void setParent(PKAsset newParent) {
        parent = newParent;
    }

    /**
     * OTG assets build a new parent wrapper whose child list is not loaded; SAF assets only have a
     * parent when one was set by addAssetToFileList.
     */
    public PKAsset getParent() {
        if (parent == null) {
            try {
                // At a root, otgFile.getParent() gives nothing to wrap, the constructor throws on
                // it, and parent stays null.
                if(safUri == null)
                    parent = new PKC_USBAsset(otgFile.getParent());
            } catch (Exception e) {
                parent = null;
            }
        }
        return parent;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

    /**
     * A directory counts as selected when any descendant file is selected, checked recursively and
     * loading child lists on demand.
     */
    public boolean getSelected() {

        if (!isDirectory)
            return selected;

        for (PKAsset asset : listFiles()) {
            if (asset.getSelected())
                return true;
        }

        return false;
    }


    /**
     * Finds or creates a child file; returns null if this is not a directory or an IOException
     * occurs.
     */
    public PKC_USBAsset createFile(String name) {


        // You cannot create a file if the current one isn't a directory
        if (!isDirectory) {
            return null;
        }

        PKC_USBAsset resultFile = null;

        // If this file list has not yet been accessed
        try {

            // Children must be loaded first, or findFile would miss a file already on the drive
            // and a duplicate would be created.
            if (getFileList() == null) {
                loadPKAssetFileList();
            }

            // Case-insensitive: asking for "pps.dat" when "PPS.DAT" is listed returns the existing
            // asset unchanged.
            resultFile = findFile(name);

            // Only create it if it doesn't already exist
            if (resultFile == null) {

                // The SAF branch needs DocumentsContract APIs from Lollipop; otherwise the UsbFile
                // is used.
                if (safUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri fileUri = DocumentsContract.createDocument(PetPhotoSaver.getContext().getContentResolver(), safUri, Tools.INSTANCE.getMimeType(name), name);
                    // assetName, isDirectory, fileSize,  lastModified,   documentId
                    resultFile = new PKC_USBAsset(fileUri, name, false, 0, System.currentTimeMillis(), DocumentsContract.getDocumentId(fileUri));
                } else {
                    UsbFile newFile = otgFile.createFile(name);
                    resultFile = new PKC_USBAsset(newFile);
                }

                // create a new file and add it to the list
                addAssetToFileList(resultFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultFile;
    }


    /**
     * Finds or creates a child folder in the same way as createFile, returning null when this is
     * not a directory or creation throws IOException.
     */
    public PKC_USBAsset createDirectory(String name) {

        // You cannot create a directory if the current one isn't a directory
        if (!isDirectory) {
            return null;
        }

        PKC_USBAsset resultDir = null;

        // If this file list has not yet been accessed
        try {

            if (getFileList() == null) {
                loadPKAssetFileList();
            }

            resultDir = findFile(name);

            // Only create it if it doesn't already exist
            if (resultDir == null) {

                if (safUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This mime string is the value DocumentsContract uses for directories, so the
                    // provider creates a folder.
                    Uri fileUri = DocumentsContract.createDocument(PetPhotoSaver.getContext().getContentResolver(), safUri, "vnd.android.document/directory", name);
                    // assetName, isDirectory, fileSize,  lastModified,   documentId
                    resultDir = new PKC_USBAsset(fileUri, name, true, 0, System.currentTimeMillis(), DocumentsContract.getDocumentId(fileUri));
                } else {
                    UsbFile newFile = otgFile.createDirectory(name);
                    resultDir = new PKC_USBAsset(newFile);
                }

                // create a new file and add it to the list
                addAssetToFileList(resultDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultDir;
    }

    public HashMap<String, PKC_USBAsset> getFileList() {

        if (!isDirectory())
            return null;

        return fileList;
    }

    /**
     * A later child with the same lowercase name replaces the earlier entry; children with a null
     * name are skipped and get no parent.
     */
    public void addAssetToFileList(PKC_USBAsset asset) {
        if (isDirectory()) {
            if (fileList == null)
                fileList = new HashMap<>();

            if (asset.getAssetName() != null) {
                fileList.put(asset.getAssetName().toLowerCase(), asset);
                asset.setParent(this);
            }
        }
    }

    /**
     * Returns null when the list was never loaded, so callers load it first.
     */
    public PKC_USBAsset findFile(String forName) {

        if (isDirectory()) {

            if (fileList == null)
                return null;

            return fileList.get(forName.toLowerCase());
        }

        return null;
    }


    /**
     * Fills fileList with the folder's children; any exception is swallowed, which can leave a
     * partial list, and the cursor is always closed.
     */
    private void loadPKAssetFileList() {

        Cursor cursor = null;
        try {
            if (safUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String treeDocId = documentId;

                Log.e(TAG, "Loading file list for " + assetName);

                if (treeDocId == null) {
                    treeDocId = DocumentsContract.getTreeDocumentId(safUri);
                }

                ContentResolver contentResolver = PetPhotoSaver.getContext().getContentResolver();
                Uri rootUri = DocumentsContract.buildChildDocumentsUriUsingTree(safUri,
                        treeDocId);

                // Directories get a children Uri so they can be listed in turn;
                // files get a plain document Uri.

                Log.e(TAG, "node uri: " + rootUri);
                // The column indexes read below (0 to 4) follow the order of this projection.
                cursor = contentResolver.query(rootUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE
                }, null, null, null);
                String docId, name, mime;
                long size, lastMod;
                Uri newSafUri;
                PKC_USBAsset newNode;
                while (cursor.moveToNext()) {

                    docId = cursor.getString(0);
                    name = cursor.getString(1);
                    mime = cursor.getString(2);
                    lastMod = cursor.getLong(3);
                    size = cursor.getLong(4);

                    Log.e(TAG, "docId: " + docId + ", name: " + name + ", mime: " + mime);

                    // Folders get a children Uri, used later to list them in turn, while files get
                    // a plain document Uri; the isDir argument is true in the first branch and
                    // false in the second.
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {

                        newSafUri = DocumentsContract.buildChildDocumentsUriUsingTree(safUri, docId);
                        newNode = new PKC_USBAsset(newSafUri, name, DocumentsContract.Document.MIME_TYPE_DIR.equals(mime), size, lastMod, docId);
                        addAssetToFileList(newNode);
                    } else {
                        newSafUri = DocumentsContract.buildDocumentUriUsingTree(safUri, docId);
                        newNode = new PKC_USBAsset(newSafUri, name, DocumentsContract.Document.MIME_TYPE_DIR.equals(mime), size, lastMod, docId);
                        addAssetToFileList(newNode);
                    }
                }
            } else {
                // Use old UsbFile API
                UsbFile[] usbFilesList = otgFile.listFiles();
                // OTG children come straight from the UsbFile listing, each wrapped and keyed by
                // name.
                for (UsbFile file : usbFilesList) {
                    PKC_USBAsset newNode = new PKC_USBAsset(file);
                    addAssetToFileList(newNode);
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
    }


    // A helper function to close stuff.
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * For SAF the result is the provider's answer; for OTG it is true unless delete throws
     * IOException.
     */
    public boolean delete() {

        boolean results = true;

        try {
            if(safUri != null)
                results = DocumentsContract.deleteDocument(PetPhotoSaver.getContext().getContentResolver(), safUri);
            else
                otgFile.delete();

        } catch (IOException e) {
            return false;
        }

        // Removes this asset from the parent's map so later findFile calls don't return it; if the
        // parent's list was never loaded there is nothing to remove.
        if (getParent() != null && ((PKC_USBAsset) getParent()).getFileList() != null)
            ((PKC_USBAsset) getParent()).getFileList().remove(getAssetName().toLowerCase());

        return results;
    }

    public UsbFile getOtgFile() {
        return otgFile;
    }

    public Uri getSafUri() {
        return safUri;
    }

    /**
     * Writes the string's default-charset bytes, either appending or replacing the content;
     * failures are logged and return false.
     */
    public boolean writeData(String data, boolean append) {

        if (safUri == null) {
            OutputStream os = null;
            try {

                if (append) {

                    // Append writes at the current length, so the data lands after the existing
                    // bytes.
                    otgFile.write(otgFile.getLength(), ByteBuffer.wrap(data.getBytes()));
                    otgFile.close();

                    return true;

                } else {

                    os = new UsbFileOutputStream(otgFile);

                    if (otgFile != null) {
                        // Replacing sets the file length before writing through the stream.
                        otgFile.setLength(data.length());
                    }

                    os.write(data.getBytes());
                    os.close();

                    return true;
                }

            } catch (Exception writeError) {

                Log.e(TAG, "Write data " + data + " to file + " + otgFile.getName() + " failed");
                Log.e(TAG, writeError.toString());
                return false;

            } finally {

                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        } else {

            AssetFileDescriptor afd = null;
            try {
                ContentResolver contentResolver = PetPhotoSaver.getContext().getContentResolver();
                // "wa" appends to the document; "rwt" truncates it and writes from the start.
                afd = contentResolver.openAssetFileDescriptor(safUri, append ? "wa" : "rwt");
                OutputStream os = afd.createOutputStream();
                os.write(data.getBytes());
                afd.close();
            } catch (IllegalArgumentException | NullPointerException | IOException e) {
                Log.e(TAG, "Write data " + data + " to file + " + getAssetName() + " failed");
                Log.e(TAG, e.toString());
                return false;
            } finally {
                closeQuietly(afd);
            }
        }
        return true;
    }

    /**
     * SAF streams open in "rwt" mode, truncating the document; OTG streams are buffered through
     * the current file system.
     */
    public OutputStream getOutputStream() throws IOException {
        if(safUri != null)
        {
            ContentResolver resolver  = PetPhotoSaver.getContext().getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor =
                    resolver.openFileDescriptor(safUri, "rwt");
            return new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
        }
        else
        {
            // The cast throws ClassCastException if the current file system is not the OTG one.
            PKC_OTG_FileSystem fs = (PKC_OTG_FileSystem) PKC_FileSystem.getInstance();
            return  UsbFileStreamFactory.createBufferedOutputStream(otgFile, fs.getCurrentFs());
        }
    }

    /**
     * SAF uses a fixed 1024-byte chunk; OTG uses the file system's own chunk size.
     */
    public int getChunkSize() {
        if(safUri != null)
            return 1024;
        else {
            PKC_OTG_FileSystem pkc_otg_fileSystem = (PKC_OTG_FileSystem) PKC_FileSystem.getInstance();
            return pkc_otg_fileSystem.getCurrentFs().getChunkSize();
        }
    }

    public InputStream getInputStream() throws IOException {
        if(safUri != null)
        {
            ContentResolver resolver  = PetPhotoSaver.getContext().getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor =
                    resolver.openFileDescriptor(safUri, "r");
            return new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        }
        else{
            PKC_OTG_FileSystem fs = (PKC_OTG_FileSystem) PKC_FileSystem.getInstance();
            return  UsbFileStreamFactory.createBufferedInputStream( otgFile, fs.getCurrentFs());
        }
    }

    /**
     * SAF assets and .bmp files go to Glide by URL; other OTG files get a frame pulled by a
     * background task.
     */
    public void loadVideoThumbnail(ImageView targetImageView, Context context) {

        if (safUri != null || getAssetName().toLowerCase().endsWith(".bmp")) {

            GlideApp.with(context)
                    .asBitmap()
                    .load(getUrl())
                    .placeholder(R.drawable.loading_animation)
                    .error(R.drawable.green_exclamation_alert)
                    .into(targetImageView);

        } else {
            usbThumbnailLoader = new UsbThumbnailLoader(targetImageView);
            // The array is empty because doInBackground works on the outer asset rather than its
            // arguments.
            usbThumbnailLoader.execute(new PKC_USBAsset[0]);
        }
    }

    public void cancelVideoThumbnail() {
        if (usbThumbnailLoader != null)
            usbThumbnailLoader.cancel(true);
    }

    public PKMediaType getMediaType() {
        return PKMediaType.kMediaFlash;
    }

    /**
     * OTG files are reached over HTTP on port 8000 of this device; SAF files use their content
     * Uri.
     */
    public String getUrl() {
        if(safUri != null)
            return getFilePath();
        else
            return constructNanoHttpUrl(getFilePath());
    }

    /**
     * Looks in the parent's loaded list for a sibling named with a leading dot, e.g. ".IMG_1.MP4"
     * for "IMG_1.MP4", falling back to the asset's own path; the result is cached after the first
     * call.
     */
    public String getThumbnailUrl() {

        if (thumbnailUrl == null) {

            String filePath = getFilePath();
            // Throws if there is no parent, since the cast and lookup need one.
            PKC_USBAsset thumbnailAsset = ((PKC_USBAsset) getParent()).findFile(getAssetThumbnailName());

            if (thumbnailAsset != null)
                filePath = thumbnailAsset.getFilePath();

            if(safUri != null)
                thumbnailUrl = filePath;
            else
                thumbnailUrl = constructNanoHttpUrl(filePath);

        }

        return thumbnailUrl;
    }

    /**
     * For OTG the given path is turned into a local HTTP URL; SAF URLs are stored as given.
     */
    public void setThumbnailUrl(String url) {
        if(safUri != null) {
            thumbnailUrl = url;
        }else {
            thumbnailUrl = constructNanoHttpUrl(url);
        }
    }

    public String getAssetThumbnailName() {
        return "." + getAssetName();
    }

    private String constructNanoHttpUrl(String filePath)
    {
        String cPath = filePath != null ? filePath.replaceAll(" ", "%20") : filePath;

        return "http://localhost:8000/" + cPath;
    }


    /**
     * Inner class, so it reads the enclosing asset's name and URL rather than the assets passed to
     * execute.
     */
    public class UsbThumbnailLoader extends AsyncTask<PKC_USBAsset, Void, Bitmap> {
        ImageView imageView;
        AssetCacheManager cacheManager;

        public UsbThumbnailLoader(ImageView imageView) {
            this.imageView = imageView;
            cacheManager = new AssetCacheManager();
        }

        @Override
        protected void onPreExecute() {
            // set a loading image resource before the thumbnail is loaded
            imageView.setImageResource(R.drawable.loading_animation);
        }

        @Override
        protected Bitmap doInBackground(PKC_USBAsset... assets) {

            Bitmap bm;
            // The cache key is the asset name plus ".jpg", e.g. "clip.mp4.jpg".
            bm = cacheManager.readBitmap(getAssetName() + ".jpg");

            if (bm == null) {
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                try {
                    // The retriever reads the video through getUrl, which for OTG files is the
                    // local HTTP address.
                    retriever.setDataSource(getUrl());
                    bm = retriever.getFrameAtTime();
                } catch (Throwable e) {
                    Log.e("retrieve", "error", e);
                } finally {
                    // Released in finally so native resources are freed even when frame extraction
                    // fails.
                    retriever.release();
                }
                // Only a frame that was actually extracted is cached, so a failure is retried on
                // the next load.
                if (bm != null)
                    cacheManager.storeBitmap(bm, getAssetName() + ".jpg");
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // update the image view when loading is completed

            if (result != null)
                try {
                    // A null result leaves the loading image in place.
                    imageView.setImageBitmap(result);
                } catch (NullPointerException nullObject) {

                }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
