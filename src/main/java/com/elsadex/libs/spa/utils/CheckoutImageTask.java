/*
 * Prepares one photo on a worker thread. It first runs ThumbnailGeneratorTask inline, which
 * reports to the thumbnail listener, and then uploads the file and reports to the upload handler.
 * Every exception in the upload is caught here. The handler is called first and an error entry is
 * then queued on the shared SPALogQueue, so the worker thread never dies from a failed upload.
 * Instances are built and queued by SPACheckoutActivity, one per photo.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.SPALogQueue;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/**
 * Prepares one chosen photo for the print service, off the main thread: first its thumbnail
 * (ThumbnailGeneratorTask, to the thumbnail listener), then the upload of its file (to the upload
 * handler): POST to the file upload URL, body = the file's bytes, Content-Type = its image MIME
 * type, with the same Accept and Authorization headers as the SDK's other requests. As in
 * FileUploadConnection, only 200 is success, a read timeout is reported as 408 and any other
 * exception as 400, and exceptions are also queued as error logs.
 */
public class CheckoutImageTask implements Runnable
{
    private final Context context;
    private final FFImage image;
    private final SPAEnvironmentConfig config;
    private final String apiKey;
    private final SPALogQueue logQueue;
    private final SPAThumbnailTaskListener thumbnailListener;
    private final FujifilmFileUploadHandler uploadHandler;

    public CheckoutImageTask(Context context, FFImage image, SPAEnvironmentConfig config, String apiKey, SPALogQueue logQueue,
                             SPAThumbnailTaskListener thumbnailListener, FujifilmFileUploadHandler uploadHandler)
    {
        this.context = context;
        this.image = image;
        this.config = config;
        this.apiKey = apiKey;
        this.logQueue = logQueue;
        this.thumbnailListener = thumbnailListener;
        this.uploadHandler = uploadHandler;
    }

    @Override
    public void run()
    {
        // Runs inline rather than on another thread, so the thumbnail is reported before the
        // upload starts.
        new ThumbnailGeneratorTask(context, image, thumbnailListener, true).run();
        uploadFile(new File(image.getPath()));
    }

    private void uploadFile(File file)
    {
        HttpsURLConnection connection = null;
        try {
            // A null MIME type, as for an unknown extension, falls back to
            // application/octet-stream below.
            String mimeType = SPAHelper.GetMimeTypeForFile(file.getPath());

            connection = (HttpsURLConnection) config.getFileUploadURL().openConnection();
            // A read timeout or a connect timeout throws SocketTimeoutException, which is reported
            // as 408 below.
            connection.setReadTimeout(60 * 1000);
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // A new factory for each upload; it affects only this connection.
            connection.setSSLSocketFactory(new TLSCompatSocketFactory());
            connection.addRequestProperty("Content-Type", mimeType != null ? mimeType : "application/octet-stream");
            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Authorization", "apiKey=" + apiKey);
            // Sends the size up front and streams the file without buffering it. The body must
            // then be exactly file.length() bytes, or the connection throws and the failure is
            // reported as 400. A missing file has length 0 and fails at FileInputStream.
            connection.setFixedLengthStreamingMode(file.length());

            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                // The body must be complete and closed before getResponseCode can read the reply.
                out.flush();
                out.close();
            } finally {
                in.close();
            }

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; 201 or 204 go to onFailure with the server's status
            // text.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, so a reply "a\nb" is passed on as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                uploadHandler.onSuccess(response.toString(), responseCode);
            } else {
                uploadHandler.onFailure(connection.getResponseMessage(), responseCode);
            }
        } catch (SocketTimeoutException e) {
            // Caught before the general Exception so that timeouts get 408 rather than 400.
            uploadHandler.onFailure(e.getLocalizedMessage(), 408);
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(), 0, "FujifilmFileUpload"));
        } catch (Exception e) {
            // Any other failure, such as a missing file, an error setting up TLS or an I/O error,
            // is reported as 400; the queued log entry always has code 0.
            uploadHandler.onFailure(e.getLocalizedMessage(), 400);
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(), 0, "FujifilmFileUpload"));
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }
}
