package com.elsadex.libs.spa.models.spaApi;

import com.elsadex.libs.spa.FujifilmSPA;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The print service's addresses for an SDK environment. All of them hang off one base URL: the
 * environment's own, unless the System property {@link #BASE_URL_PROPERTY} names another (runs and
 * tests point it at a stand-in server, e.g. "https://127.0.0.1:8443", no trailing slash). The
 * service is reached over https only (the SDK's connections are HttpsURLConnection).
 * <ul>
 * <li>page for a launch page: base + "/" + the page's name in lower case (Home: "/home")</li>
 * <li>log entries: base + "/api/log"</li>
 * <li>upload of an image file's bytes: base + "/api/upload"</li>
 * </ul>
 */
public class SPAEnvironmentConfig
{
    /** System property that overrides the environment's base URL. */
    public static final String BASE_URL_PROPERTY = "com.elsadex.libs.spa.baseUrl";

    /** Base URL of the production service. */
    public static final String PRODUCTION_BASE_URL = "https://spa.print-service.example";

    private final String baseUrl;
    private final URL logURL;
    private final URL fileUploadURL;

    public SPAEnvironmentConfig(FujifilmSPA.SdkEnvironment environment) throws MalformedURLException
    {
        // Production is the only environment.
        baseUrl = System.getProperty(BASE_URL_PROPERTY, PRODUCTION_BASE_URL);
        logURL = new URL(baseUrl + "/api/log");
        fileUploadURL = new URL(baseUrl + "/api/upload");
    }

    /** Base URL, without a trailing slash. */
    public String getBaseURL()
    {
        return baseUrl;
    }

    /** Page of the print service that the SDK's screen opens for the given launch page. */
    public String getPageURL(FujifilmSPA.LaunchPage page)
    {
        return baseUrl + "/" + page.name().toLowerCase(Locale.ROOT);
    }

    public URL getLogURL()
    {
        return logURL;
    }

    public URL getFileUploadURL()
    {
        return fileUploadURL;
    }
}
