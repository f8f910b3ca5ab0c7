/*
 * Stand-in for libaums' HTTP server module (com.github.mjdev:libaums-httpserver, not served here):
 * com.github.mjdev.libaums.server.http.server.NanoHttpdServer(host, port), handing on to the served
 * org.nanohttpd:nanohttpd 2.3.1. For GET (and HEAD) /<path> it answers with the bytes of the
 * UsbFile the UsbFileProvider finds for that path, read through libaums' UsbFileInputStream, with a
 * MIME type from the file name and support for single "Range: bytes=" requests (206) so players
 * can seek; 404 when there is no such file, 403 for a directory, 405 for other methods. Reads of
 * the drive are serialised, as the libaums file system is not made for concurrent use.
 */
package com.github.mjdev.libaums.server.http.server;

import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.server.http.UsbFileProvider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class NanoHttpdServer extends NanoHTTPD implements HttpServer {

    private static final String TAG = "NanoHttpdServer";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** One lock for all reads of the drive through this server. */
    private final Object driveLock = new Object();
    private volatile UsbFileProvider usbFileProvider;

    public NanoHttpdServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public void setUsbFileProvider(UsbFileProvider provider) {
        usbFileProvider = provider;
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if (method != Method.GET && method != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
        }
        UsbFileProvider provider = usbFileProvider;
        String uri = session.getUri();
        UsbFile file;
        try {
            synchronized (driveLock) {
                file = provider == null ? null : provider.determineFileToServe(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Lookup of " + uri + " failed", e);
            file = null;
        }
        if (file == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
        }
        if (file.isDirectory()) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Directories are not served: " + uri);
        }

        String mimeType = getMimeTypeForFile(file.getName());
        long length = file.getLength();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        String range = session.getHeaders().get("range");
        if (range != null) {
            Matcher matcher = RANGE.matcher(range.trim());
            if (matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                if (matcher.group(1).isEmpty()) {
                    // "bytes=-N": the last N bytes
                    start = Math.max(0, length - Long.parseLong(matcher.group(2)));
                } else {
                    start = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
                partial = true;
            }
        }

        long count = end - start + 1;
        InputStream data;
        try {
            data = new LockedInputStream(new UsbFileInputStream(file), driveLock);
            long skipped = 0;
            while (skipped < start) {
                long n = data.skip(start - skipped);
                if (n <= 0) {
                    throw new IOException("Cannot skip to byte " + start);
                }
                skipped += n;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + uri, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read " + uri);
        }
        Response response = newFixedLengthResponse(
                partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mimeType, data, Math.max(0, count));
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }

    /** Reads the wrapped stream while holding the server's drive lock. */
    private static final class LockedInputStream extends FilterInputStream {
        private final Object lock;

        LockedInputStream(InputStream in, Object lock) {
            super(in);
            this.lock = lock;
        }

        @Override
        public int read() throws IOException {
            synchronized (lock) {
                return super.read();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (lock) {
                return super.read(b, off, len);
            }
        }

        @Override
        public long skip(long n) throws IOException {
            synchronized (lock) {
                return super.skip(n);
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (lock) {
                super.close();
            }
        }
    }
}
