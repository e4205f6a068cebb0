/*
 * Opens a page in an in-app WebView. Callers go through start, which stores the address under the
 * private extra key, and onCreate reads it back with that same key.
 */
package com.ixvilia.jinzhuan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor

/** Shows the page at the intent's "url" extra; links open in the same view. */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "url"

        @JvmStatic
        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webView)
        // Set before loadUrl, so navigation from the very first page already stays in this view.
        webView.webViewClient = WebViewClient()
        // Without the extra, nothing is loaded and the WebView stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }
}
