/*
 * Shows a page whose address comes from the "EXTRA_URL" intent extra, with a title bar and two
 * ways to close. onCreate reads the extra into url before initUI runs, because initUI loads it.
 * While the page loads, a progress dialog from the base activity is shown. When a page finishes,
 * the dialog is dismissed and the page's own title is copied into the title view.
 */
package com.seltemex.petphotosaver.web

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseActivity

class WebViewActivity : BaseActivity() {
    /**
     * Stays null when the intent has no such extra, and then nothing is loaded.
     */
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val intent: Intent? = getIntent()
        if (intent != null && intent.hasExtra("EXTRA_URL")) {
            url = intent.getStringExtra("EXTRA_URL")
        }

        initUI()
    }

    private fun initUI() {
        findViewById<ImageButton>(R.id.webView_closeButton).setOnClickListener {
            finish()
        }

        // Tapping this layout closes the activity, the same as the close button.
        findViewById<ConstraintLayout>(R.id.webView_percentLayout).setOnClickListener {
            finish()
        }

        showProgressDialogWithMessage(getString(R.string.common_loading))

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after each finished load, so the title follows whatever page the WebView is
                // on.
                dismissProgressDialog()
                val title = findViewById<TextView>(R.id.webView_title)
                title.text = view.title
            }
        }

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        // Skipped when no URL was passed, which leaves the WebView empty.
        if (url != null) findViewById<WebView>(R.id.webView).loadUrl(url!!)
    }
}
