/*
 * Stand-in for libaums' HTTP server module (com.github.mjdev:libaums-httpserver, not served here):
 * com.github.mjdev.libaums.server.http.UsbFileHttpServer, as ViewFilesLoader calls it: the
 * constructor (root UsbFile, HttpServer), isAlive(), start(), stop(). It serves the files under the
 * given root directory of the real libaums 0.6.0 file system by path through the given HttpServer
 * (the stand-in NanoHttpdServer): GET http://host:port/<path below root>.
 */
package com.github.mjdev.libaums.server.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.server.http.server.HttpServer;

import java.io.IOException;

public class UsbFileHttpServer implements UsbFileProvider {

    private final UsbFile rootFile;
    private final HttpServer server;

    public UsbFileHttpServer(@NonNull UsbFile rootFile, @NonNull HttpServer server) {
        this.rootFile = rootFile;
        this.server = server;
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public void start() throws IOException {
        server.setUsbFileProvider(this);
        server.start();
    }

    public void stop() throws IOException {
        server.stop();
    }

    @Override
    @Nullable
    public UsbFile determineFileToServe(String uri) throws IOException {
        String path = uri == null ? "" : uri;
        while (path.startsWith(UsbFile.separator)) {
            path = path.substring(1);
        }
        while (path.endsWith(UsbFile.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            return rootFile;
        }
        if (!rootFile.isDirectory()) {
            return null;
        }
        return rootFile.search(path);
    }
}
