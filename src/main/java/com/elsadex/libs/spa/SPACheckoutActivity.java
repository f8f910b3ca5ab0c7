/*
 * Hosts the print service's page in a WebView and hands it each photo's results, which are
 * produced on worker threads. onCreate reads the extras written by FujifilmSPA.checkout, builds
 * the config, loads the launch page and queues one CheckoutImageTask per photo on a two-thread
 * pool. Workers report through thumbnailListener and a per-photo ImageUploadHandler. Both build a
 * JSON payload and pass it to callPage, which moves to the main thread through mainHandler.
 * pageCalls, pageLoaded and destroyed are read and written only on the main thread, where
 * WebViewClient callbacks and posted runnables run, so they need no locking.
 */
package com.elsadex.libs.spa;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.elsadex.libs.spa.utils.CheckoutImageTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's screen, opened by FujifilmSPA.checkout: the SDK's toolbar (ToolbarManager: back arrow,
 * the page's title, X) over the print service's page for the launch page, in a WebView. Each chosen
 * photo is prepared on a background thread (CheckoutImageTask: its thumbnail, then the upload of
 * its file to the service), and both results are handed to the page:
 *   window.spaImageThumbnail({"id","index","count","thumbnail"})   thumbnail: a data URI
 *   window.spaImageUploaded({"id","index","count","success","code","response"|"message"})
 * Results may come before the page has loaded: they are kept and handed again to every page of
 * the service (its base URL or below) that finishes loading. Back goes back in the page's history,
 * else closes the screen; the X closes it.
 */
public class SPACheckoutActivity extends AppCompatActivity implements ToolbarManager.ToolbarListener
{
    /**
     * Intent extra keys shared with FujifilmSPA.checkout, which writes them; onCreate reads them
     * back as a String, two enums and an ArrayList of FFImage.
     */
    static final String EXTRA_API_KEY = "com.elsadex.libs.spa.EXTRA_API_KEY";
    static final String EXTRA_ENVIRONMENT = "com.elsadex.libs.spa.EXTRA_ENVIRONMENT";
    static final String EXTRA_LAUNCH_PAGE = "com.elsadex.libs.spa.EXTRA_LAUNCH_PAGE";
    static final String EXTRA_IMAGES = "com.elsadex.libs.spa.EXTRA_IMAGES";

    private static final String TAG = "fujifilm.SPACheckout";

    /**
     * Worker threads reach the main thread through this handler; onDestroy empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Calls for the page, in arrival order; made again on every page load.
    private final ArrayList<String> pageCalls = new ArrayList<>();

    private WebView webView;
    private SPAEnvironmentConfig config;
    private ExecutorService imageExecutor;
    /**
     * True only after a page of the service (its base URL or below) has finished loading; false
     * again as soon as any page starts.
     */
    private boolean pageLoaded;
    /**
     * Set in onDestroy so runnables that are already posted stop before they touch the destroyed
     * WebView.
     */
    private boolean destroyed;
    /**
     * Total number of photos, sent as "count" in every payload; it is set before any task is
     * queued, so the workers read the final value.
     */
    private int imageCount;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spa_activity_checkout);

        final ToolbarManager toolbarManager = new ToolbarManager(findViewById(R.id.spa_toolbar), this);
        toolbarManager.setup(this, false);
        // The title is ToolbarManager's own view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        String apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
        FujifilmSPA.SdkEnvironment environment = (FujifilmSPA.SdkEnvironment) getIntent().getSerializableExtra(EXTRA_ENVIRONMENT);
        FujifilmSPA.LaunchPage launchPage = (FujifilmSPA.LaunchPage) getIntent().getSerializableExtra(EXTRA_LAUNCH_PAGE);
        // images is non-null when the screen is started through checkout; its size is read below
        // without a check.
        ArrayList<FFImage> images = (ArrayList<FFImage>) getIntent().getSerializableExtra(EXTRA_IMAGES);

        // A malformed base URL, such as a bad value in the override property, closes the screen
        // before the WebView or any worker is set up; onDestroy copes with the null fields.
        try {
            config = new SPAEnvironmentConfig(environment);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid print service URL", e);
            finish();
            return;
        }

        webView = findViewById(R.id.spa_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While a new page loads, callPage only keeps its calls instead of running them on
                // a half-loaded or foreign page.
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String base = config.getBaseURL();
                pageLoaded = url != null && (url.equals(base) || url.startsWith(base + "/"));
                if (pageLoaded) {
                    // Replays every kept call in arrival order, so results that arrived before the
                    // load reach the page, and a reloaded page gets all of them again.
                    for (String js : pageCalls) {
                        view.evaluateJavascript(js, null);
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                toolbarManager.setTitle(title);
            }
        });
        // Loaded before the workers start; results that come earlier wait in pageCalls until this
        // page finishes.
        webView.loadUrl(config.getPageURL(launchPage));

        imageCount = images.size();
        SPALogQueue logQueue = new SPALogQueue(apiKey, environment);
        // Two photos are prepared at a time and the rest wait in the pool's queue, so results
        // arrive in any order; the page tells them apart by id and index.
        imageExecutor = Executors.newFixedThreadPool(2);
        for (FFImage image : images) {
            // Tasks get the application context rather than this activity, so a running task holds
            // no reference to the screen.
            imageExecutor.execute(new CheckoutImageTask(getApplicationContext(), image, config, apiKey, logQueue,
                    thumbnailListener, new ImageUploadHandler(image)));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Set first, so any runnable still queued returns before it touches the WebView destroyed
        // below.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (imageExecutor != null) {
            // Interrupts running tasks and drops queued ones. A task that ignores the interrupt
            // may still report, but its posted runnable sees destroyed and returns.
            imageExecutor.shutdownNow();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // System back follows the same rule as the toolbar arrow.
        onToolbarBackPressed();
    }

    @Override
    public void onToolbarBackPressed()
    {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onToolbarExitPressed()
    {
        finish();
    }

    @Override
    public void evaluateToolbarActionJs(String js)
    {
        webView.evaluateJavascript(js, null);
    }

    /** Keeps a call for the page and, if a page of the service is shown, makes it now. Any thread. */
    private void callPage(String function, JSONObject payload)
    {
        // The window.fn && guard makes a page without the function skip the call instead of
        // throwing. The payload's JSON text is a valid JavaScript literal, e.g.
        // window.spaImageUploaded && window.spaImageUploaded({"id":"…","index":0,...});
        final String js = "window." + function + " && window." + function + "(" + payload + ");";
        // Called from worker threads, so every state change happens in this runnable on the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // Kept even when it also runs now, so the next page load replays it.
                pageCalls.add(js);
                if (pageLoaded) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    /**
     * Fields common to both calls: index is the position set by checkout and count is the total,
     * e.g. index 2 of count 5.
     */
    private JSONObject imagePayload(FFImage image) throws JSONException
    {
        JSONObject payload = new JSONObject();
        payload.put("id", image.getUniqueIdentifier());
        payload.put("index", image.getIndex());
        payload.put("count", imageCount);
        return payload;
    }

    private final SPAThumbnailTaskListener thumbnailListener = new SPAThumbnailTaskListener() {
        @Override
        public void onFinishedCreatingThumbnail(FFImage image, String thumbnail, boolean notify) {
            try {
                // Runs on the worker thread; only building the payload happens here, and callPage
                // posts the rest.
                callPage("spaImageThumbnail", imagePayload(image).put("thumbnail", thumbnail));
            } catch (JSONException e) {
                Log.w(TAG, "Could not pass thumbnail to the page", e);
            }
        }
    };

    /**
     * One handler per photo, so each upload result carries that photo's id and index.
     */
    private class ImageUploadHandler implements FujifilmFileUploadHandler
    {
        private final FFImage image;

        ImageUploadHandler(FFImage image)
        {
            this.image = image;
        }

        @Override
        public void onSuccess(String responseBody, int httpCode)
        {
            send(true, httpCode, "response", responseBody);
        }

        @Override
        public void onFailure(String message, int code)
        {
            Log.w(TAG, String.format("Upload of image \"%s\" failed: %d %s", image.getUniqueIdentifier(), code, message));
            send(false, code, "message", message);
        }

        /**
         * Reply text goes under "response" on success and the error message under "message" on
         * failure. A null text becomes JSON null, so the key is always present.
         */
        private void send(boolean success, int code, String textKey, String text)
        {
            try {
                callPage("spaImageUploaded", imagePayload(image).put("success", success).put("code", code)
                        .put(textKey, text != null ? text : JSONObject.NULL));
            } catch (JSONException e) {
                Log.w(TAG, "Could not pass upload result to the page", e);
            }
        }
    }
}
