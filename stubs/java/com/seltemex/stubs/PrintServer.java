/*
 * Stand-in for the print-ordering service behind the bundled print SDK (com.elsadex.libs.spa,
 * FujifilmSPA.checkout), which cannot be had here. A small https server on 127.0.0.1, on a free
 * port of its choosing. The SDK's connections are HttpsURLConnection, so it speaks https only: at
 * start it makes its own key and certificate for IP 127.0.0.1 with the JDK's keytool, in a PKCS12
 * key store that also serves as the trust store of its clients. useAsPrintService() points the SDK
 * at it: the system property "com.elsadex.libs.spa.baseUrl" (SPAEnvironmentConfig) = getUrl(), and
 * javax.net.ssl.trustStore (+ password, type) = that key store; stop() clears them again.
 *
 * What the SDK sends (SPACheckoutActivity, CheckoutImageTask, LogSender):
 *   GET  /home        the service's page for LaunchPage.Home, shown in the SDK's WebView. It shows
 *                     the photos the SDK hands it (window.spaImageThumbnail / spaImageUploaded)
 *                     and how many of them have been uploaded.
 *   POST /api/upload  one photo: body = the image file's bytes, Content-Type = its type. The photo
 *                     is kept; reply 200 {"id": "photo-N", "contentType": ..., "size": bytes}.
 *   POST /api/log     a log entry, JSON ({"Level", "Details", "Message", "Code", "Source"}); kept;
 *                     reply 200 {}.
 * Every POST carries "Authorization: apiKey=<key>". The key is accepted as it is (the app ships a
 * placeholder key); a POST without one gets 401. An empty upload or a log that is not a JSON object
 * gets 400, another path 404, another method 405; error replies are {"message": ...}.
 * What was received is kept in memory for as long as the server runs (getUploads(), getLogs()).
 */
package com.seltemex.stubs;

import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PrintServer {

    public static final String TRUST_STORE_PASSWORD = "print-stand-in";

    /** A photo as the service received it. */
    public static final class Upload {
        public final String id;
        public final String authorization;
        public final String contentType;
        public final byte[] body;

        Upload(String id, String authorization, String contentType, byte[] body) {
            this.id = id;
            this.authorization = authorization;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A log entry as the service received it. */
    public static final class LogEntry {
        public final String authorization;
        public final JsonObject entry;

        LogEntry(String authorization, JsonObject entry) {
            this.authorization = authorization;
            this.entry = entry;
        }
    }

    private static final String PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
            + "<title>Print your photos</title>\n"
            + "<style>body{font-family:sans-serif;margin:16px} #photos img{width:30%;margin:1%;border:3px solid #ccc}"
            + " #photos img.uploaded{border-color:#4a4} #photos img.failed{border-color:#c44}</style></head>\n"
            + "<body><h1>Print your photos</h1><p id=\"status\">Waiting for your photos...</p><div id=\"photos\"></div>\n"
            + "<script>\n"
            + "var photos = {}, count = 0;\n"
            + "function photo(p) {\n"
            + "  count = p.count;\n"
            + "  var img = photos[p.id];\n"
            + "  if (!img) { img = document.createElement('img'); img.alt = 'Photo ' + (p.index + 1); photos[p.id] = img;\n"
            + "    document.getElementById('photos').appendChild(img); }\n"
            + "  return img;\n"
            + "}\n"
            + "function showStatus() {\n"
            + "  var uploaded = 0;\n"
            + "  for (var id in photos) { if (photos[id].className == 'uploaded') uploaded++; }\n"
            + "  document.getElementById('status').textContent = uploaded + ' of ' + count + ' photos uploaded';\n"
            + "}\n"
            + "window.spaImageThumbnail = function(p) { photo(p).src = p.thumbnail; showStatus(); };\n"
            + "window.spaImageUploaded = function(p) {\n"
            + "  var img = photo(p);\n"
            + "  img.className = p.success ? 'uploaded' : 'failed';\n"
            + "  img.title = p.success ? '' : 'Upload failed (' + p.code + ')';\n"
            + "  showStatus();\n"
            + "};\n"
            + "</script></body></html>\n";

    private final HttpsServer server;
    private final File keyStore;
    private final List<Upload> uploads = new ArrayList<>();
    private final List<LogEntry> logs = new ArrayList<>();

    private PrintServer(HttpsServer server, File keyStore) {
        this.server = server;
        this.keyStore = keyStore;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes the server's key and certificate and starts it on 127.0.0.1 on a free port. */
    public static PrintServer start() throws IOException {
        File dir = Files.createTempDirectory("print-stand-in").toFile();
        File keyStore = new File(dir, "print-stand-in.p12");
        makeKeyStore(keyStore);
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
            // The JDK's own TLS, whatever security providers the running app has put first.
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, TRUST_STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return new PrintServer(server, keyStore);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not set up TLS for the print stand-in", e);
        }
    }

    private static void makeKeyStore(File file) throws IOException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "print-stand-in", "-keyalg", "EC",
                "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", TRUST_STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while making the print stand-in's certificate", e);
        }
    }

    /** Points the print SDK at this server and makes its certificate trusted (system properties). */
    public void useAsPrintService() {
        System.setProperty(SPAEnvironmentConfig.BASE_URL_PROPERTY, getUrl());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Stops the server and clears what useAsPrintService set. */
    public void stop() {
        server.stop(0);
        if (getUrl().equals(System.getProperty(SPAEnvironmentConfig.BASE_URL_PROPERTY))) {
            System.clearProperty(SPAEnvironmentConfig.BASE_URL_PROPERTY);
        }
        if (keyStore.getPath().equals(System.getProperty("javax.net.ssl.trustStore"))) {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        keyStore.delete();
        keyStore.getParentFile().delete();
    }

    /** The base URL: https://127.0.0.1:port */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "https://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<LogEntry> getLogs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/home")) {
                if (!method.equals("GET")) {
                    reply(exchange, 405, "text/plain", "Method not allowed");
                } else {
                    reply(exchange, 200, "text/html; charset=utf-8", PAGE);
                }
            } else if (!path.equals("/api/upload") && !path.equals("/api/log")) {
                reply(exchange, 404, "application/json", error("No such page"));
            } else if (!method.equals("POST")) {
                reply(exchange, 405, "application/json", error("Method not allowed"));
            } else {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("apiKey=")) {
                    reply(exchange, 401, "application/json", error("No API key"));
                } else if (path.equals("/api/upload")) {
                    upload(exchange, authorization, body);
                } else {
                    log(exchange, authorization, body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, String authorization, byte[] body) throws IOException {
        if (body.length == 0) {
            reply(exchange, 400, "application/json", error("No image in the request"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Upload upload;
        synchronized (this) {
            upload = new Upload("photo-" + (uploads.size() + 1), authorization, contentType, body);
            uploads.add(upload);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", upload.id);
        reply.addProperty("contentType", contentType);
        reply.addProperty("size", body.length);
        reply(exchange, 200, "application/json", reply.toString());
    }

    private void log(HttpExchange exchange, String authorization, byte[] body) throws IOException {
        JsonObject entry;
        try {
            entry = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            reply(exchange, 400, "application/json", error("A log entry is a JSON object"));
            return;
        }
        synchronized (this) {
            logs.add(new LogEntry(authorization, entry));
        }
        reply(exchange, 200, "application/json", "{}");
    }

    private static String error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return reply.toString();
    }

    private static void reply(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
