/*
 * Shows a privacy page bundled in the app's assets inside a full-screen WebView with JavaScript
 * turned off. Page load errors appear as a toast. If building the view throws, the activity shows
 * the exception text and closes.
 */
package com.alpha.chatlinkgenerator

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class Policy : Activity() {

    private lateinit var mWebview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            mWebview = WebView(this)
            mWebview.settings.javaScriptEnabled = false
            mWebview.webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Only the error description is shown, and the WebView stays on screen.
                    Toast.makeText(this@Policy, description, Toast.LENGTH_SHORT).show()
                }

            }
            mWebview.loadUrl("file:///android_asset/privacy_cg.html")
            setContentView(mWebview)
        } catch (e: Exception) {
            // Any exception while setting up the WebView is shown as a toast, and finish closes
            // the activity so it does not stay open without content.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
