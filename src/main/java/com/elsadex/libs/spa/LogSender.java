/*
 * Posts a log request as JSON to the log URL of the chosen environment and parses the JSON reply
 * into an SPAResponse. The constructor fixes the environment config and the API key. Each sendLog
 * call opens a new HTTPS connection, serialises the request with field names taken from
 * SPALogRequest.translateName and writes the body. It then reads the whole response into a string
 * for Gson to parse.
 */
package com.elsadex.libs.spa;

import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.elsadex.libs.spa.models.spaApi.SPALogRequest;
import com.elsadex.libs.spa.models.spaApi.SPAResponse;
import com.elsadex.libs.spa.utils.TLSCompatSocketFactory;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

class LogSender {
    private SPAEnvironmentConfig config;
    private String apiKey;

    LogSender(String apiKey, FujifilmSPA.SdkEnvironment environment) throws MalformedURLException {
        config = new SPAEnvironmentConfig(environment);
        this.apiKey = apiKey;
    }

    SPAResponse sendLog(SPALogRequest logRequest) throws IOException, NoSuchAlgorithmException, KeyManagementException {

        HttpsURLConnection con = (HttpsURLConnection) config.getLogURL().openConnection();
        // Both the read timeout and the connect timeout are 60 seconds.
        con.setReadTimeout(60000);
        con.setConnectTimeout(60000);
        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setSSLSocketFactory(new TLSCompatSocketFactory());

        con.addRequestProperty("Content-Type", "application/json");
        con.addRequestProperty("Accept", "application/json");
        // The key is sent in the Authorization header in the form apiKey=<key>.
        con.addRequestProperty("Authorization", "apiKey=" + apiKey);

        OutputStream os = con.getOutputStream();
        OutputStreamWriter wr = new OutputStreamWriter(os);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // JSON keys come from SPALogRequest.translateName instead of the Java field names. The
        // same Gson instance also parses the response, so its names are mapped the same way.
        gsonBuilder.setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public String translateName(Field field) {
                return SPALogRequest.translateName(field);
            }
        });

        Gson gson = gsonBuilder.create();
        wr.write(gson.toJson(logRequest));
        wr.flush();
        // Closing the writer and then the stream ends the request body; the response is read only
        // after that.
        wr.close();
        os.close();

        con.connect();

        BufferedInputStream in = new BufferedInputStream(con.getInputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1. The toString call below decodes the bytes with the
        // platform's default charset.
        for (int ch = in.read(); ch != -1; ch = in.read()) {
            out.write((byte) ch);
        }
        String responseStr = out.toString();

        out.close();
        in.close();

        return gson.fromJson(responseStr, SPAResponse.class);
    }
}
