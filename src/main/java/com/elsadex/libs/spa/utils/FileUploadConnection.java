/*
 * Sends a single JSON POST that names a file by URL, with an optional authorization value, and
 * reports the outcome to a handler. The constructor opens the connection and sets one-minute
 * timeouts and JSON content negotiation. Callers may then add headers, must call
 * writeUploadRequest, and then readResponse. readResponse turns every failure into a handler
 * callback with a status code, queues exceptions to the log queue, and then disconnects, so each
 * instance serves one request.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.SPALogQueue;
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts file upload requests over an HttpsURLConnection using TLSCompatSocketFactory
 */

class FileUploadConnection
{
    private SPALogQueue logQueue;
    private HttpsURLConnection connection;
    public FileUploadConnection(String uploadUrl, SPALogQueue logQueue) throws IOException, KeyManagementException, NoSuchAlgorithmException
    {
        this.logQueue = logQueue;

        URL url = new URL(uploadUrl);
        // The cast throws ClassCastException unless the URL uses https.
        connection = (HttpsURLConnection) url.openConnection();
        // 60 * 1000 gives 60,000 ms, one minute, for the connect and for each read.
        connection.setReadTimeout(60 * 1000 /* milliseconds */);
        connection.setConnectTimeout(60 * 1000 /* milliseconds */);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setSSLSocketFactory(new TLSCompatSocketFactory());
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Accept", "application/json");
    }
    
    /** Sets request header given by key and value */
    public void setRequestHeader(String key, String value)
    {
        // Replaces any earlier value for the key, including the Content-Type and Accept added in
        // the constructor; call it before writeUploadRequest, because headers cannot be set once
        // opening the output stream has connected (IllegalStateException).
        connection.setRequestProperty(key, value);
    }
    
    /** Writes upload request data into Request stream */
    public void writeUploadRequest(String fileUrl, String authHeader) throws IOException, JSONException
    {
        // The body is a one-element JSON array, e.g.
        // [{"Url":"<fileUrl>","AuthorizationHeaderValue":"<authHeader>"}]; a null authHeader
        // leaves that key out.
        JSONArray array = new JSONArray();
        JSONObject jo = new JSONObject();
        jo.put("Url", fileUrl);
        if(authHeader != null) {
            jo.put("AuthorizationHeaderValue", authHeader);
        }
        array.put(jo);

        //Write
        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        dos.write(array.toString().getBytes("UTF-8"));
        dos.flush();
        dos.close();
    }
    
    /** Reads response from server */
    public void readResponse(FujifilmFileUploadHandler handler)
    {
        StringBuilder response = new StringBuilder();
        try {
            // getResponseCode completes the request and waits for the status, bounded by the read
            // timeout.
            int responseCode = connection.getResponseCode();
            
            // Only 200 counts as success; any other status, including other 2xx codes, goes to
            // onFailure with the server's status message.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStreamReader responseStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(responseStreamReader);
                String line;
                // readLine drops line breaks, so a multi-line body reaches onSuccess joined into
                // one line.
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                handler.onSuccess(response.toString(), responseCode);
                responseStreamReader.close();
                bufferedReader.close();
        
            } else {
                handler.onFailure(connection.getResponseMessage(), responseCode);
            }
    
        } catch(SocketTimeoutException e){
            // A connect or read timeout is reported as 408 and queued as an error log with its
            // stack trace.
            handler.onFailure(e.getLocalizedMessage(), 408);
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(), 0, "FujifilmFileURLUpload"));
            
        }catch (Exception e) {
            // Any other exception is reported as 400, including one thrown by handler.onSuccess,
            // in which case the handler receives both callbacks.
            handler.onFailure(e.getLocalizedMessage(), 400);
            logQueue.addLog(new SPALogRequest("Error", Arrays.toString(e.getStackTrace()), e.getMessage(), 0, "FujifilmFileURLUpload"));
        }
        finally {
            // Always runs, so after readResponse the connection field is null and any later call
            // that uses it throws NullPointerException.
            connection.disconnect();
            connection = null;
        }
    }
}
