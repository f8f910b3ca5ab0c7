/*
 * Stand-in for libaums' HTTP server module (com.github.mjdev:libaums-httpserver, not served here):
 * com.github.mjdev.libaums.server.http.UsbFileProvider, the link between UsbFileHttpServer (which
 * knows the served root directory) and the HttpServer that answers requests.
 */
package com.github.mjdev.libaums.server.http;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;

public interface UsbFileProvider {
    /**
     * The file for a request path such as "/Pet Photo Saver/Photos/dog.jpg" (already decoded),
     * or null when there is none.
     */
    UsbFile determineFileToServe(String uri) throws IOException;
}
