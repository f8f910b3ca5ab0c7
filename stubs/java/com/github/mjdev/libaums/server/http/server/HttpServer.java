/*
 * Stand-in for libaums' HTTP server module (com.github.mjdev:libaums-httpserver, not served here):
 * com.github.mjdev.libaums.server.http.server.HttpServer, the server UsbFileHttpServer runs; the
 * stand-in NanoHttpdServer implements it.
 */
package com.github.mjdev.libaums.server.http.server;

import com.github.mjdev.libaums.server.http.UsbFileProvider;

import java.io.IOException;

public interface HttpServer {
    void start() throws IOException;

    void stop() throws IOException;

    boolean isAlive();

    void setUsbFileProvider(UsbFileProvider provider);
}
