/*
 * Shows a full-screen, JavaScript-enabled WebView that loads the intent's "url" extra on every
 * resume.
 */
package com.lanrivik.dvr

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class WebActivity : Activity() {
    private lateinit var mWebView: WebView
    private lateinit var mURL: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so onResume never reads an uninitialized
        // property.
        mURL = intent.getStringExtra("url") ?: ""
        mWebView = WebView(this)
        mWebView.webViewClient = WebViewClient()
        mWebView.settings.javaScriptEnabled = true
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        addContentView(mWebView, params)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so returning here reloads the starting URL and drops in-page
        // navigation.
        mWebView.loadUrl(mURL)
    }

}
