/*
 * Shows a web page in a WebView inside a fragment, with an optional toolbar that carries a title
 * and a back button. newInstance stores the URL, the navigation flag and the title in the argument
 * bundle. The getters read them back on each access, and onCreateView uses them to load the page
 * and set up the toolbar. A progress layout is visible from view creation until the WebView client
 * reports that a page has finished loading.
 */
package com.seltemex.petphotosaver.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.supportingFiles.BaseFragment

class WebFragment : BaseFragment() {
    // Kept in the arguments, which the system gives back to a fragment that it recreates.
    internal val url: String? get() = arguments?.getString("url")
    /**
     * Falls back to an empty string when there are no arguments or no title key, so the title view
     * is set blank rather than given null.
     */
    internal val pageTitle: String get() = arguments?.getString("pageTitle") ?: ""
    /**
     * The elvis operator covers null arguments; a missing key in a present bundle already reads as
     * false.
     */
    internal val showNavigation get() = arguments?.getBoolean("showNavigation") ?: false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_deals, container, false)

        val progressLayout = view.findViewById<LinearLayout>(R.id.progress_layout)
        progressLayout.visibility = View.VISIBLE
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Nothing sets the progress layout visible again, so later navigations inside the
                // WebView load without it.
                progressLayout.visibility = View.GONE
            }
        }
        // Pages can run scripts and open windows without a user gesture.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // newInstance puts url in the arguments before the view is created; a null url throws here.
        webView.loadUrl(url!!)

        val toolbar = view.findViewById<View>(R.id.deals_toolbar)
        // GONE rather than INVISIBLE, so the hidden toolbar takes no layout space.
        toolbar.visibility = if (showNavigation) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.app_bar_title).text = pageTitle
        view.findViewById<ImageButton>(R.id.app_bar_back_button).setOnClickListener {
            goBack()
        }
        return view
    }

    companion object {
        /**
         * This is the way to build the fragment so that its arguments hold all three values before
         * onCreateView reads them.
         */
        fun newInstance(url: String, showNavigation: Boolean, pageTitle: String): WebFragment =
            WebFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                    putBoolean("showNavigation", showNavigation)
                    putString("pageTitle", pageTitle)
                }
            }

    }
}
