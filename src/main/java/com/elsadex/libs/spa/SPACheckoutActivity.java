package com.elsadex.libs.spa;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig;
import com.elsadex.libs.spa.utils.CheckoutImageTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's screen, opened by FujifilmSPA.checkout: the SDK's toolbar (ToolbarManager) over the
 * print service's page for the launch page, in a WebView. Each chosen photo gets a thumbnail and
 * is uploaded to the service in the background (CheckoutImageTask); both results are handed to
 * the page.
 *
 * Page protocol. The SDK calls, in the service's pages only (URL = base URL or below it), once
 * a page has loaded and again for every later result, replaying earlier results on every load:
 *   window.spaImageThumbnail({"id","index","count","thumbnail"})   thumbnail = data URI or http URL
 *   window.spaImageUploaded({"id","index","count","success","code","response"|"message"})
 * The page may call FujifilmSPA.setToolbarStyles(json) (ToolbarManager's JSON: buttons and
 * colours); its title becomes the toolbar's title. Back: the page's left button if shown, else the
 * WebView's history, else close. The X closes.
 */
public class SPACheckoutActivity extends AppCompatActivity implements ToolbarManager.ToolbarListener
{
    static final String EXTRA_API_KEY = "com.elsadex.libs.spa.EXTRA_API_KEY";
    static final String EXTRA_ENVIRONMENT = "com.elsadex.libs.spa.EXTRA_ENVIRONMENT";
    static final String EXTRA_LAUNCH_PAGE = "com.elsadex.libs.spa.EXTRA_LAUNCH_PAGE";
    static final String EXTRA_IMAGES = "com.elsadex.libs.spa.EXTRA_IMAGES";

    private static final String TAG = "fujifilm.SPACheckout";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Messages for the page, by image and kind, in arrival order; replayed on every page load.
    private final Map<String, String> pageMessages = new LinkedHashMap<>();

    private ToolbarManager toolbarManager;
    private WebView webView;
    private SPAEnvironmentConfig config;
    private ThreadPoolExecutor imageExecutor;
    private boolean pageLoaded;
    private boolean destroyed;
    private int imageCount;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spa_activity_checkout);

        Toolbar toolbar = findViewById(R.id.spa_toolbar);
        toolbarManager = new ToolbarManager(toolbar, this);
        toolbarManager.setup(this, false);
        if (getSupportActionBar() != null) {
            // The title is ToolbarManager's own view.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        String apiKey = getIntent().getStringExtra(EXTRA_API_KEY);
        FujifilmSPA.SdkEnvironment environment = (FujifilmSPA.SdkEnvironment) getIntent().getSerializableExtra(EXTRA_ENVIRONMENT);
        FujifilmSPA.LaunchPage launchPage = (FujifilmSPA.LaunchPage) getIntent().getSerializableExtra(EXTRA_LAUNCH_PAGE);
        @SuppressWarnings("unchecked")
        ArrayList<FFImage> images = (ArrayList<FFImage>) getIntent().getSerializableExtra(EXTRA_IMAGES);
        if (environment == null) {
            environment = FujifilmSPA.SdkEnvironment.Production;
        }
        if (launchPage == null) {
            launchPage = FujifilmSPA.LaunchPage.Home;
        }
        if (images == null) {
            images = new ArrayList<>();
        }

        try {
            config = new SPAEnvironmentConfig(environment);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid print service URL", e);
            finish();
            return;
        }

        webView = findViewById(R.id.spa_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = isServicePage(url);
                if (pageLoaded) {
                    for (String js : pageMessages.values()) {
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
        webView.addJavascriptInterface(new PageBridge(), "FujifilmSPA");
        webView.loadUrl(config.getPageURL(launchPage));

        imageCount = images.size();
        SPALogQueue logQueue = new SPALogQueue(apiKey, environment);
        imageExecutor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "fujifilm.SPACheckout.images");
                thread.setDaemon(true);
                return thread;
            }
        });
        imageExecutor.allowCoreThreadTimeOut(true);
        for (final FFImage image : images) {
            imageExecutor.execute(new CheckoutImageTask(getApplicationContext(), image, config, apiKey, logQueue,
                    thumbnailListener, new ImageUploadHandler(image)));
        }
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (imageExecutor != null) {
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
        onToolbarBackPressed();
    }

    @Override
    public void onToolbarBackPressed()
    {
        if (toolbarManager.isLeftButtonVisible()) {
            toolbarManager.clickLeftButton();
        } else if (webView != null && webView.canGoBack()) {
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
        if (js != null && webView != null) {
            webView.evaluateJavascript(js, null);
        }
    }

    private boolean isServicePage(String url)
    {
        String base = config.getBaseURL();
        return url != null && (url.equals(base) || url.startsWith(base + "/"));
    }

    /** Keeps a message for the page and, if a service page is shown, runs it now. Any thread. */
    private void sendToPage(final String key, final String function, final JSONObject payload)
    {
        final String js = "window." + function + " && window." + function + "(" + payload.toString() + ");";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                pageMessages.put(key, js);
                if (pageLoaded) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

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
            if (!notify) {
                return;
            }
            try {
                JSONObject payload = imagePayload(image);
                payload.put("thumbnail", thumbnail);
                sendToPage("thumbnail:" + image.getUniqueIdentifier(), "spaImageThumbnail", payload);
            } catch (JSONException e) {
                Log.w(TAG, "Could not pass thumbnail to the page", e);
            }
        }
    };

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

        private void send(boolean success, int code, String textKey, String text)
        {
            try {
                JSONObject payload = imagePayload(image);
                payload.put("success", success);
                payload.put("code", code);
                payload.put(textKey, text != null ? text : JSONObject.NULL);
                sendToPage("upload:" + image.getUniqueIdentifier(), "spaImageUploaded", payload);
            } catch (JSONException e) {
                Log.w(TAG, "Could not pass upload result to the page", e);
            }
        }
    }

    /** Called by the service's page as FujifilmSPA.*; runs on the WebView's bridge thread. */
    private class PageBridge
    {
        @JavascriptInterface
        public void setToolbarStyles(final String json)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && isServicePage(webView.getUrl())) {
                        try {
                            toolbarManager.applyStyles(json);
                        } catch (RuntimeException e) {
                            // e.g. a colour left out: ToolbarManager parses each of the four.
                            Log.w(TAG, "Invalid toolbar styles from the page", e);
                        }
                    }
                }
            });
        }
    }
}
