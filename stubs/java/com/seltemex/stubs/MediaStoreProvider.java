/*
 * Stand-in for Android's media store (the system MediaProvider behind authority "media"), which
 * Robolectric does not have: MediaStore queries return null unless a provider is registered, so a
 * test registers this one with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * Like the media scanner, it indexes the photo and video files under the phone's shared storage
 * (the folder that holds Environment.getExternalStoragePublicDirectory's DCIM, Pictures, ...: on a
 * phone that is getExternalStorageDirectory(), which Robolectric puts elsewhere; hidden files and
 * folders left out) each time it is queried, and serves them: query of content://media/<volume>/images/media and
 * .../video/media (a whole table, or one row by id; no selection or sort order), getType, openFile
 * of a row to read or write its bytes, and insert of an image row, which (as for a camera app to
 * write into) makes a new empty file in Pictures; no update or delete. Columns: _id, _data, _display_name, bucket_display_name,
 * _size, date_added and date_modified (seconds), datetaken (ms), mime_type, and for videos
 * duration (ms, read from the MP4/MOV file's "mvhd" box; 0 when the file has none).
 */
package com.seltemex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] IMAGE_COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE};
    private static final String[] VIDEO_COLUMNS = concat(IMAGE_COLUMNS, MediaStore.MediaColumns.DURATION);

    private static final Map<String, String> IMAGE_TYPES = new HashMap<>();
    private static final Map<String, String> VIDEO_TYPES = new HashMap<>();

    static {
        IMAGE_TYPES.put("jpg", "image/jpeg");
        IMAGE_TYPES.put("jpeg", "image/jpeg");
        IMAGE_TYPES.put("png", "image/png");
        IMAGE_TYPES.put("gif", "image/gif");
        IMAGE_TYPES.put("bmp", "image/bmp");
        IMAGE_TYPES.put("webp", "image/webp");
        IMAGE_TYPES.put("heic", "image/heic");
        VIDEO_TYPES.put("mp4", "video/mp4");
        VIDEO_TYPES.put("m4v", "video/mp4");
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("webm", "video/webm");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("mov", "video/quicktime");
        VIDEO_TYPES.put("ts", "video/mp2ts");
    }

    /** Ids stay with their file for the provider's life, as the media store's row ids do. */
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (selection != null || sortOrder != null) {
            throw new UnsupportedOperationException("The media store stand-in takes no selection or sort order: " + uri);
        }
        boolean video = isVideoTable(uri);
        Long onlyId = rowId(uri);
        String[] columns = projection != null ? projection : (video ? VIDEO_COLUMNS : IMAGE_COLUMNS);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : scan(video)) {
            long id = idOf(file);
            if (onlyId != null && onlyId != id) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], file, id, video);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        File file = fileOf(uri);
        if (file == null) {
            return isVideoTable(uri) ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.dir/image";
        }
        return mimeType(file);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException("No media row for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (isVideoTable(uri)) {
            throw new UnsupportedOperationException("The media store stand-in inserts only images: " + uri);
        }
        String type = values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file;
        long time = System.currentTimeMillis();
        do {
            file = new File(dir, "IMG_" + time++ + ("image/png".equals(type) ? ".png" : ".jpg"));
        } while (file.exists());
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        return ContentUris.withAppendedId(uri, idOf(file));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in deletes nothing: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in updates nothing: " + uri);
    }

    // content://media/<volume>/(images|video)/media[/<id>]
    private static boolean isVideoTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))
                || !("images".equals(segments.get(1)) || "video".equals(segments.get(1)))) {
            throw new IllegalArgumentException("The media store stand-in serves only images and video: " + uri);
        }
        return "video".equals(segments.get(1));
    }

    private static Long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? Long.valueOf(segments.get(3)) : null;
    }

    private File fileOf(Uri uri) {
        boolean video = isVideoTable(uri);
        Long id = rowId(uri);
        if (id == null) {
            return null;
        }
        for (File file : scan(video)) {
            if (idOf(file) == id) {
                return file;
            }
        }
        return null;
    }

    private long idOf(File file) {
        Long id = ids.get(file.getAbsolutePath());
        if (id == null) {
            id = nextId++;
            ids.put(file.getAbsolutePath(), id);
        }
        return id;
    }

    private List<File> scan(boolean video) {
        List<File> found = new ArrayList<>();
        walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), video, found);
        return found;
    }

    private void walk(File dir, boolean video, List<File> found) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, video, found);
            } else if ((video ? VIDEO_TYPES : IMAGE_TYPES).containsKey(extension(child))) {
                idOf(child);
                found.add(child);
            }
        }
    }

    private Object value(String column, File file, long id, boolean video) {
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DATA:
                return file.getAbsolutePath();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return file.getName();
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME:
                return file.getParentFile().getName();
            case MediaStore.MediaColumns.SIZE:
                return file.length();
            case MediaStore.MediaColumns.DATE_ADDED:
            case MediaStore.MediaColumns.DATE_MODIFIED:
                return file.lastModified() / 1000;
            case MediaStore.MediaColumns.DATE_TAKEN:
                return file.lastModified();
            case MediaStore.MediaColumns.MIME_TYPE:
                return mimeType(file);
            case MediaStore.MediaColumns.DURATION:
                if (video) {
                    return mp4DurationMs(file);
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("The media store stand-in has no column " + column);
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeType(File file) {
        String type = IMAGE_TYPES.get(extension(file));
        return type != null ? type : VIDEO_TYPES.get(extension(file));
    }

    /** The movie's length from the ISO media file's moov/mvhd box, in milliseconds; 0 without one. */
    private static long mp4DurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] moov = findBox(in, 0, in.length(), "moov");
            long[] mvhd = moov == null ? null : findBox(in, moov[0], moov[1], "mvhd");
            if (mvhd == null) {
                return 0;
            }
            in.seek(mvhd[0]);
            int version = in.readUnsignedByte();
            in.skipBytes(3 + (version == 1 ? 16 : 8));
            long timescale = in.readInt() & 0xFFFFFFFFL;
            long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
            return timescale == 0 ? 0 : duration * 1000 / timescale;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Finds a box by type between start and end: {content start, content end}, or null. */
    private static long[] findBox(RandomAccessFile in, long start, long end, String type) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] name = new byte[4];
            in.readFully(name);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return null;
            }
            if (type.equals(new String(name, "ISO-8859-1"))) {
                return new long[]{pos + header, Math.min(pos + size, end)};
            }
            pos += size;
        }
        return null;
    }

    private static String[] concat(String[] first, String last) {
        String[] all = Arrays.copyOf(first, first.length + 1);
        all[first.length] = last;
        return all;
    }
}
